/*
 * Runs in the background and writes one PNG per PhotoItem in the list into the app's cache
 * directory, then passes the same list to the listener. Images are decoded from their file,
 * rotated by their orientation, cropped by BitmapUtils using item.bounds and cropRect, and saved
 * under getFileName. Every other type saves its first video frame under getThumbnailName.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import app.util.AppUtils;
import kr.co.velvelor.additional.photo.PhotoItem;
import kr.co.velvelor.util.BitmapUtils;

public class SaveTempFileTask extends AsyncTask<List<PhotoItem>, Void, List<PhotoItem>> {

    private ItemsListener listener;
    private Context context;
    private Point targetSize = null;
    private Rect cropRect = null;

    public SaveTempFileTask(Context c, ItemsListener listener, Rect cropRect) {
        this.context = c;
        this.listener = listener;
        this.cropRect = cropRect;
    }

    private Bitmap decodeBitmap(PhotoItem item) {
        Bitmap b = null;
        int orientation = item.orientation;

        byte[] data = AppUtils.readFileBytes(item.path);

        // 메타정보 불러오기 (비트맵 선언 x)
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first pass only fills the bounds fields so a sample size can be chosen; the same
        // options object is then reused for the real decode.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, option);

        // Sampling applies only when targetSize is set with both sides non-zero; otherwise the
        // image decodes at full size.
        if (targetSize != null && targetSize.x != 0 && targetSize.y != 0) {
            option.inSampleSize = AppUtils.calculateInSampleSize(option, targetSize.x, targetSize.y);
        }

        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inJustDecodeBounds = false;

        // Checked before the costly full decode; a cancelled task returns null here.
        if (isCancelled()) return null;

        b = BitmapFactory.decodeByteArray(data, 0, data.length, option);

        // Rotates by the orientation in degrees; 90 turns a 4000 by 3000 bitmap into 3000 by 4000.
        if (orientation > 0) {
            Matrix m = new Matrix();
            m.postRotate(orientation);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }

        return b;
    }

    private Bitmap extractVideoFrame(PhotoItem video) {
        Bitmap bitmap = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.path);
        bitmap = retriever.getFrameAtTime(0);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected List<PhotoItem> doInBackground(List<PhotoItem>... params) {
        Bitmap bitmap = null;

        // Items are processed one at a time in list order, reusing the bitmap variable on each
        // pass.
        for (PhotoItem item : params[0]) {

            String fn = item.getFileName();

            if (item.type == PhotoItem.PHOTO_TYPE_IMAGE) {
                bitmap = decodeBitmap(item);
                bitmap = BitmapUtils.getInstance().cropBitmap(bitmap, item.bounds, cropRect);
            } else {
                bitmap = extractVideoFrame(item);
                fn = item.getThumbnailName();
            }

            BitmapUtils.getInstance().savePng(bitmap, context.getCacheDir(), fn);

            Log.d("VELVELOR", "SAVE_TEMP_FILE : " + context.getCacheDir() + "/" + fn);
        }

        // Returns the input list itself, so the listener receives the same item objects.
        return params[0];
    }

    @Override
    protected void onPostExecute(List<PhotoItem> result) {
        // AsyncTask runs this on the main thread; without a listener the result is dropped.
        if (listener == null) return;

        listener.onItemsLoaded(result);
    }
}
