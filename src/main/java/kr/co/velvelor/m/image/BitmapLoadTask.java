/*
 * Reads an image file into memory on a background thread, decodes it as an ARGB_8888 bitmap and
 * hands the result to a BitmapListener on the UI thread. The same bytes are decoded twice: first
 * for bounds only, then for pixels, using the options filled in by the first pass.
 */
package kr.co.velvelor.m.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import app.util.AppUtils;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private Point targetSize = null;

    private String imagePath;
    private BitmapListener listener;

    public BitmapLoadTask(
            Context context,
            BitmapListener listener,
            String imagePath) {

        this.listener = listener;
        this.imagePath = imagePath;
    }

    @Override
    protected Bitmap doInBackground(Void... deps) {

        byte[] srcBytes = AppUtils.readFileBytes(imagePath);

        // 사이즈 먼저 읽기
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight in options without allocating pixels
        // and returns null, so its return value is ignored.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, options);

        if (targetSize != null &&
                targetSize.x != 0 &&
                targetSize.y != 0) {

            // 비율 연산 결과값으로 최종 비트맵 리사이즈 비율 결정
            options.inSampleSize = AppUtils.calculateInSampleSize(
                    options,
                    targetSize.x,
                    targetSize.y);
        }

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Must be switched back off, or the second decode would again produce only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;

        // Checked just before the costly full decode, so a cancelled task skips it.
        if (isCancelled()) {
            return null;
        }

        return BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, options);
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {

        // Only a missing listener stops delivery; a null bitmap from a failed decode is still
        // passed on.
        if (listener == null) {
            return;
        }

        listener.onBitmapReady(bmp);
    }
}
