/*
 * Fetches the media store's mini thumbnail for an image id on a background thread, turns it by the
 * rotation given at construction and passes it to a BitmapListener on the UI thread. The rotation
 * may be an EXIF orientation constant or a plain angle in degrees, and both forms map to the same
 * turn.
 */
package kr.co.velvelor.m.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore;

public class ThumbnailLoadTask extends AsyncTask<Long, Void, Bitmap> {

    private Context context;
    private BitmapListener listener;
    private int rotation;

    public ThumbnailLoadTask(
            Context context,
            BitmapListener listener,
            int rotation) {

        this.context = context;
        this.listener = listener;
        this.rotation = rotation;
    }

    @Override
    protected Bitmap doInBackground(Long... deps) {

        // execute must be given at least one non-null id; only the first is used.
        long imageId = deps[0];

        Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver(),
                imageId,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null);

        // Stays 0 for any rotation value not matched below, such as 0 or a normal EXIF
        // orientation, so the thumbnail is returned as fetched.
        int degree = 0;

        // EXIF 방향값 또는 각도값 모두 처리
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case 90:
                degree = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
            case 180:
                degree = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
            case 270:
                degree = 270;
                break;
        }

        // A missing thumbnail stays null.
        if (degree > 0 && bmp != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            // Builds a new filtered bitmap of the whole thumbnail through the matrix; at 90 or 270
            // degrees width and height swap, so a 512x384 thumbnail comes back as 384x512.
            return Bitmap.createBitmap(
                    bmp,
                    0, 0,
                    bmp.getWidth(), bmp.getHeight(),
                    matrix, true);

        } else {
            return bmp;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {

        if (listener == null) {
            return;
        }

        listener.onBitmapReady(bmp);
    }
}
