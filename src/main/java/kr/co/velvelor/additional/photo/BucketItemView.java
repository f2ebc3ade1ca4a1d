/*
 * Draws one bucket cell: a center-cropped thumbnail under a tinted strip with the bucket's name
 * and image count, or a camera icon for the camera bucket. setData picks the layout and, for photo
 * buckets, starts a ThumbnailLoadTask that reports back through onBitmapReady. Each new load first
 * cancels the task this view still holds, because the adapter recycles cells across buckets. The
 * grey background stays visible until a thumbnail arrives, and it is also what shows when a load
 * yields nothing.
 */
package kr.co.velvelor.additional.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.velvelor.R;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.m.image.BitmapListener;
import kr.co.velvelor.m.image.ThumbnailLoadTask;
import kr.co.velvelor.m.layout.ViewFactory;

public class BucketItemView extends RelativeLayout
implements BitmapListener
{
    /**
     * Bucket currently bound; BucketAdapter compares it by identity to skip rebinding.
     */
    public PhotoBucket data;

    private ImageView imageView;
    private View overlay;
    private TextView nameText;
    private TextView countText;

    private ThumbnailLoadTask loader;

    public BucketItemView( Context context)
    { super(context);
        int w = -1;
        int h = -1;
        int m = 2;
        int dc = 0x99F01C61; // 덧입힐 뷰의 배경색상

        imageView = ViewFactory.createImageView(context, w, h, m, m, m, m, false, false, false, false, null);
        imageView.setBackgroundColor( 0xFFA5A5AB); // 이미지를 불러오기 전 백그라운드 색상
        imageView.setScaleType( ImageView.ScaleType.CENTER_CROP);

        overlay = ViewFactory.createRelativeView( context, w, 40, 0, m, m, m, false, false, true, false, dc);

        int tc = 0xFFFFFFFF; // 글자색
        float textSize = 14f;
        int bc = Color.TRANSPARENT; // 배경색
        int lm = 5;

        nameText = ViewFactory.createRelativeTextView( context, w, 18, 0, lm, lm, 22, false, false, true, false, false, textSize, tc, bc);
        nameText.setPadding( 0, 0, 0, 0);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.END);

        countText = ViewFactory.createRelativeTextView( context, w, 18, 0, lm, lm, 7, false, false, true, false, false, textSize, tc, bc);
        countText.setPadding( 0, 0, 0, 0);
        countText.setSingleLine();
        countText.setEllipsize(TextUtils.TruncateAt.END);

        // Children are drawn in the order added, so the strip and both labels sit on top of the
        // image.
        addView(imageView);
        addView(overlay);
        addView(nameText);
        addView(countText);
    }

    /**
     * Clearing the bitmap stops a recycled cell from showing the previous bucket's picture while
     * the new one loads.
     */
    public void cancelLoad()
    {
        // 이미 이미지를 읽고 있다면 중지
        if ( loader != null)
        {
            loader.cancel(true);
        }

        imageView.setImageBitmap(null);
    }

    public void loadThumbnail( long bucketImageId, int orientation)
    {
        // 기존 로딩이 있다면 취소
        cancelLoad();

        // 새로운 로딩 작업 생성
        loader = new ThumbnailLoadTask( getContext(), this, orientation);

        loader.execute( bucketImageId);
    }

    @Override
    public void onBitmapReady(Bitmap image)
    {
        // A failed load leaves the cell empty over its grey background.
        if ( image == null)
        {
			imageView.setImageBitmap(null);
			return;
		}

        imageView.setImageBitmap(image);
    }

    public void setData( PhotoBucket item)
    {
        data = item;

        // 버킷 타입이 카메라인 경우
        if ( data.type == PhotoBucket.BUCKET_TYPE_CAMERA)
        {
            // Hides the strip and labels that a recycled photo-bucket cell may still show.
            overlay.setVisibility(GONE);
            nameText.setVisibility(GONE);
            countText.setVisibility(GONE);
            cancelLoad();

            // The icon is set as the image view's background, replacing the grey placeholder.
            setImageViewBackground( ScreenHelper.createStateListDrawableFromIds( R.drawable.icon_camera_box, R.drawable.icon_camera_box_f));
        }
        // 사진 버킷인 경우
        else
        {
            overlay.setVisibility(VISIBLE);
            nameText.setVisibility(VISIBLE);
            countText.setVisibility(VISIBLE);
            // Restores the grey placeholder, which a cell last used for the camera bucket would
            // have replaced with the icon.
            imageView.setBackgroundColor( 0xFFA5A5AB);

            nameText.setText(item.name);
            countText.setText( String.valueOf( item.count));

            loadThumbnail( data.imageId, data.orientation);
        }
    }

    public void setImageViewBackground( Drawable background)
    {
        imageView.setBackground(background);
    }
}
