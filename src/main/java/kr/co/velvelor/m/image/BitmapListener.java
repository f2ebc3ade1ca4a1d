/*
 * Callback through which the image tasks hand back a bitmap, which may be null.
 */
package kr.co.velvelor.m.image;

import android.graphics.Bitmap;

public interface BitmapListener {
        void onBitmapReady(Bitmap bmp);
}
