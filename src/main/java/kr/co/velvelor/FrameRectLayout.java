/*
 * Exposes the layout's position and size as one Rect, with left and top taken from the translation
 * offsets and right and bottom adding the current width and height; setFrame applies a Rect back
 * as translation plus layout size.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class FrameRectLayout extends FrameLayout {

	public FrameRectLayout(Context context) {
		super(context);
	}

	public Rect getFrame()
	{
		Rect rect = new Rect();
		
		rect.left = (int)getTranslationX();
		rect.top = (int)getTranslationY();
		
		rect.right = rect.left + getWidth();
		rect.bottom = rect.top + getHeight();
		
		return rect;
	}

	public void setFrame(Rect rect)
	{
		setTranslationX(rect.left);
		setTranslationY(rect.top);

		getLayoutParams().width = rect.width();
		getLayoutParams().height = rect.height();
		requestLayout();
	}
}
