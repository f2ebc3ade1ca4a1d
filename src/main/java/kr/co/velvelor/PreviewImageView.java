/*
 * Draws a bitmap stretched to fill whatever size the view currently has, while its size and
 * position are driven from outside through placeAt. setBitmapAndBounds stores the image area and
 * computes cropBounds. onSizeChanged keeps dstRect equal to the view size, so onDraw scales the
 * whole bitmap into it.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AnimationSet;

public class PreviewImageView extends RectView {

    private Paint bitmapPaint;
    public Bitmap bitmap;

    private Rect srcRect;
    private Rect dstRect;

    public Rect imageBounds;
    public Rect cropBounds;

    /*
     * 최소/최대 이미지 세로/가로 비율
     */
    float minScale = 0.3f;
    /**
     * Height-to-width ratios outside this range are clamped before cropBounds is sized.
     */
    float maxScale = 3.4f;

    public PreviewImageView(Context context) {
        super(context);

        bitmapPaint = new Paint();
        bitmap = null;
        cropBounds = null;

        srcRect = new Rect();
        dstRect = new Rect();
    }

    public void placeAt(int x, int y, int w, int h, AnimationSet a) {
        // Only a null cropBounds is filled here, and setBitmapAndBounds always sets it, so after
        // that this keeps it unchanged. The view must already have layout params.
        if (cropBounds == null) {
            cropBounds = new Rect();
            cropBounds.set(x, y, x + w, y + h);
        }

        getLayoutParams().width = w;
        getLayoutParams().height = h;

        // Position comes from translation and size from the layout params; requestLayout makes the
        // new size take effect.
        setTranslationX(x);
        setTranslationY(y);
        requestLayout();
    }

    /*
     * 비트맵과 초기 레이아웃 사이즈 설정
     */
    public void setBitmapAndBounds(Rect bounds, Bitmap bitmap) {
        this.bitmap = bitmap;

        imageBounds = new Rect(bounds);

        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();

        // Builds a rectangle with the bitmap's aspect ratio that covers imageBounds and is centred
        // on it, overflowing on one axis, relative to imageBounds' own top-left. Example: 1000 by
        // 1000 bounds and a 4000 by 3000 bitmap give a scale of 0.75 and a w of 750, which is
        // below 1000, so w becomes 1333 and the rectangle runs from x -166 to 1167.
        float scale = (float) height / width;
        scale = scale < minScale ? minScale : scale;
        scale = scale > maxScale ? maxScale : scale;

        cropBounds = new Rect();

        int w = (int) (imageBounds.width() * scale);


        if (w < imageBounds.height()) {
            w = (int) (imageBounds.height() / scale);

            cropBounds.left = (imageBounds.width() - w) / 2;
            cropBounds.top = 0;
            cropBounds.right = cropBounds.left + w;
            cropBounds.bottom = imageBounds.height();

        } else {
            cropBounds.left = 0;
            cropBounds.top = (imageBounds.height() - w) / 2;
            cropBounds.right = imageBounds.width();
            cropBounds.bottom = cropBounds.top + w;
        }


        setFrame(cropBounds);

        // srcRect left and top stay 0, so the whole bitmap is the source.
        srcRect.right = this.bitmap.getWidth();
        srcRect.bottom = this.bitmap.getHeight();

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null) return;

        canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        dstRect.right = w;
        dstRect.bottom = h;

        super.onSizeChanged(w, h, oldW, oldH);
    }
}
