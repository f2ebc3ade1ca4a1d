/*
 * Draws one photo cell: a center-cropped thumbnail loaded in the background by ThumbnailLoadTask,
 * with a tint and either a check icon or the pick number laid over it when the photo is checked.
 * The activity and PhotoAdapter drive it through setData, which binds an item and starts its load,
 * and setCheck, which shows or hides the selection marks. setCheck reads data.selectionOrder, so
 * an item must be bound before it is called. Types -1 and -2 get the camera layout instead of a
 * thumbnail.
 */
package kr.co.velvelor.additional.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.velvelor.R;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.m.image.BitmapListener;
import kr.co.velvelor.m.image.ThumbnailLoadTask;
import kr.co.velvelor.m.layout.ViewFactory;

public class PhotoItemView extends RelativeLayout
implements BitmapListener
{
    /**
     * Item currently bound; compared by identity in PhotoAdapter and in the activity's
     * refreshItem.
     */
    public PhotoItem data;

    private ImageView imageView;
    private View dimView;
    private View checkView;
    private TextView orderText;
    /**
     * Picks the selection mark: 1 shows the check icon, and any other value, including the default
     * 0, shows the pick number.
     */
    public int selectMode;

    private ThumbnailLoadTask loader;

    public PhotoItemView( Context context)
    { super(context);
        int w = -1;
        int h = -1;
        int m = 2;
        int dc = 0x99F01C61; // 덧입힐 뷰의 배경색상

        imageView = ViewFactory.createImageView(context, w, h, m, m, m, m, false, false, false, false, null);
        imageView.setBackgroundColor( 0xFFA5A5AB); // 이미지를 불러오기 전 백그라운드 색상
        imageView.setScaleType( ImageView.ScaleType.CENTER_CROP);

        dimView = ViewFactory.createRelativeView( context, w, h, m, m, m, m, false, false, false, false, dc);

        w = 45;
        h = 45;
        checkView = ViewFactory.createImageView( context, w, h, 0, 0, 0, 0, true, true, false, false, null);
        checkView.setBackground( ScreenHelper.getCompatDrawable( context, R.drawable.icon_check_photo));

        orderText = ViewFactory.createEndTextView( context, w, h, 0, 0, false, 18, 0xFFFFFFFF);
        orderText.setPadding( 0, 0, 0, 0);
        orderText.setGravity( Gravity.CENTER);

        // Added in drawing order, so the tint, check icon and number cover the thumbnail.
        addView(imageView);
        addView(dimView);
        addView(checkView);
        addView(orderText);

        // All selection marks start hidden until setCheck reveals them.
        checkView.setVisibility(View.GONE);
        orderText.setVisibility(View.GONE);
        dimView.setVisibility(View.GONE);
    }

    public void cancelLoad()
    {
        // 이미 이미지를 읽고 있다면 중지
        if ( loader != null)
        {
            loader.cancel(true);
        }

        // Clearing the bitmap keeps a recycled cell from showing the previous photo while the new
        // one loads.
        imageView.setImageBitmap(null);
    }

    /**
     * Cancels the load this view still holds before starting one for the new photo, so a recycled
     * cell waits only on its newest request.
     */
    public void loadThumbnail( long photoId, int orientation)
    {
        // 기존 로딩이 있다면 취소
        cancelLoad();

        // 새로운 로딩 작업 생성
        loader = new ThumbnailLoadTask( getContext(), this, orientation);

        loader.execute( photoId);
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

    public void setCheck( boolean checked)
    {
        if ( checked == true)
        {
            if ( this.selectMode == 1)
            {
                checkView.setVisibility(View.VISIBLE);
            }
            else
            {
                orderText.setVisibility(View.VISIBLE);
                // Read from the bound item each time, so renumbering after an uncheck is shown.
                orderText.setText( String.valueOf(this.data.selectionOrder));
            }
            // The tint shows with either mark.
            dimView.setVisibility(View.VISIBLE);
        }
        else
        {
            checkView.setVisibility(View.GONE);
            orderText.setVisibility(View.GONE);
            dimView.setVisibility(View.GONE);
        }
    }

    public void setData( PhotoItem item)
    {
        data = item;

        // 사진 타입인 경우
        if ( data.type != PhotoItem.PHOTO_TYPE_CAMERA && data.type != -2)
        {
            setCheck(data.checked);
            // Keeps the number text in step with the item even while the photo is unchecked and
            // the text hidden.
            orderText.setText( String.valueOf(this.data.selectionOrder));
            // Restores the grey placeholder, which a cell last used for the camera tile would have
            // replaced with the icon.
            imageView.setBackgroundColor( 0xFFA5A5AB);

            loadThumbnail( data.id, data.orientation);
        }
        // 카메라 타입인 경우
        else
        {
            // Hides any marks left on a recycled cell that last showed a checked photo.
            setCheck(false);
            cancelLoad();

            setImageViewBackground( ScreenHelper.createStateListDrawableFromIds( R.drawable.icon_camera_box, R.drawable.icon_camera_box_f));
        }
    }

    public void setImageViewBackground( Drawable background)
    {
        imageView.setBackground(background);
    }
}
