/*
 * Treats a plain view's translation offsets as its origin and its width and height as its size, so
 * it can be read or placed as one Rect.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class RectView extends View
{
	public RectView(Context context)
	{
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
