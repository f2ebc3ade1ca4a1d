/*
 * Shows one PhotoItem as a grid tile: a centre-cropped thumbnail, a check icon, a selection-order
 * number shown only when checked, and for videos a duration label. setData picks how to render by
 * item type. Camera tiles get a state-list background and no thumbnail. Images load through a
 * ThumbnailLoadTask that reports back via onBitmapReady. Every other type has its first frame
 * pulled synchronously with MediaMetadataRetriever. Each of these paths first clears the previous
 * thumbnail through cancelLoad.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import kr.co.velvelor.additional.photo.PhotoItem;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.m.image.BitmapListener;
import kr.co.velvelor.m.image.ThumbnailLoadTask;
import kr.co.velvelor.m.layout.ViewFactory;

public class PhotoItemView extends RelativeLayout implements BitmapListener {

    public PhotoItem item;
    private ImageView thumbView, checkView;
    private TextView countView, durationView;
    private ThumbnailLoadTask loadTask;

    public PhotoItemView(Context context) {
        super(context);

        // Full-size thumbnail; its grey background shows until a bitmap is set.
        thumbView = ViewFactory.createImageView(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                2, 2, 2, 2, false, false, false, false, null);
        thumbView.setBackgroundColor(0xFFA5A5AB);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        checkView = ViewFactory.createEndImageView(context, 24, 24, 2, 2, R.drawable.ico_choice_off);
        countView = ViewFactory.createCenteredTextView(context, 24, 24, 2, 2, false, 16, Color.BLACK);
        countView.setPadding(0, 0, 0, 0);
        countView.setGravity(Gravity.CENTER);

        durationView = ViewFactory.createColoredTextView(context, 50, 20, 2, 6, false, 12, Color.WHITE);
        durationView.setPadding(0, 0, 0, 0);
        durationView.setGravity(Gravity.RIGHT);

        addView(thumbView);
        addView(checkView);
        addView(countView);
        addView(durationView);

        // Count and duration start hidden; setCheck and setData reveal them.
        countView.setVisibility(GONE);
        durationView.setVisibility(GONE);
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Clearing the bitmap keeps the previous item's thumbnail from lingering while the next
        // one loads.
        thumbView.setImageBitmap(null);
    }


    public void loadThumbnail(long imageId, int orientation) {
        cancelLoad();

        // Each call creates a new task, and this view is the BitmapListener that receives its
        // result.
        loadTask = new ThumbnailLoadTask(getContext(), this, orientation);
        loadTask.execute(imageId);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        thumbView.setImageBitmap(bitmap);
    }

    /**
     * When checked, this reads item.selectionOrder, so item must already be set.
     */
    public void setCheck(boolean checked) {
        if (checked == true) {
            countView.setVisibility(View.VISIBLE);
            checkView.setImageResource(R.drawable.ico_choice_on);
            countView.setText(String.valueOf(item.selectionOrder));
        } else {
            countView.setVisibility(View.GONE);
            checkView.setImageResource(R.drawable.ico_choice_off);
        }
    }

    public void setData(PhotoItem data) {
        this.item = data;

        // The camera type and -2 render as the camera box tile, unchecked and with no thumbnail load.
        if (this.item.type == PhotoItem.PHOTO_TYPE_CAMERA || this.item.type == -2) {
            setCheck(false);
            cancelLoad();
            setImageViewBackground(ScreenHelper.createStateListDrawableFromIds(R.drawable.icon_camera_box, R.drawable.icon_camera_box_f));
        } else {
            setCheck(this.item.checked);

            countView.setText(String.valueOf(item.selectionOrder));

            // 이미지
            if (this.item.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                loadThumbnail(this.item.id, this.item.orientation);
                durationView.setVisibility(View.GONE);
            }
            // 동영상
            else {
                cancelLoad();
                // The frame is decoded on the calling thread, so binding a video tile waits until
                // the frame is ready.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(item.path);
                Bitmap bitmap = retriever.getFrameAtTime(0);
                try {
                    // release declares IOException, so it needs this catch; the extracted frame is
                    // shown either way.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                thumbView.setImageBitmap(bitmap);

                durationView.setVisibility(View.VISIBLE);
                // item.label supplies the duration text.
                durationView.setText(item.label);
            }
        }
    }

    public void setImageViewBackground(Drawable drawable) {
        thumbView.setBackground(drawable);
    }
}
