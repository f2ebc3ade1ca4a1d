/*
 * Shows the device's images, and videos too when asked, in a grid below a collapsible preview
 * sheet, and lets the user pick several in a numbered order, preview and rotate them, add camera
 * shots, and upload the picks. Storage permission leads to loadMediaFiles, which builds the
 * PhotoItem list and adapter that every later step reads. Grid taps change each item's checked
 * flag and selectionOrder plus the shared selectedCount, then refresh the preview. Camera results
 * are media-scanned and merged back by reloadPhotos. Confirm sorts the picks, saves them through
 * SaveTempFileTask, uploads them, and returns the reply to the caller.
 */
package kr.co.velvelor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.velvelor.additional.photo.LabeledIndex;
import kr.co.velvelor.additional.photo.PhotoItem;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.ui.base.BaseActivity;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.m.image.BitmapListener;
import kr.co.velvelor.m.image.BitmapLoadTask;
import kr.co.velvelor.m.layout.ViewFactory;
import kr.co.velvelor.util.CursorUtils;
import kr.co.velvelor.util.DurationFormatter;
import kr.co.velvelor.util.HttpClient;
import kr.co.velvelor.util.ResultCallback;

/**
 * The activity is its own grid click listener. Selection numbering is offset by startSelectIndex,
 * so numbers continue after picks the caller already holds.
 */
public class SelectPhotoNEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Scans camera-produced files into the media store so the next query finds them, then reloads
     * the grid on the UI thread once every file has reported back.
     */
    private class MediaScanHandler implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection scannerConnection;
        /**
         * Counts completed scans. It is compared with the number of pending paths to know when all
         * are done.
         */
        private int scanCount = 0;
        private ArrayList<String> pendingPaths = null;

        public MediaScanHandler(Context context, ArrayList<String> files) {
            pendingPaths = files;
            scannerConnection = new MediaScannerConnection(context, this);
        }

        /**
         * The count is reset before connecting because scans only start in
         * onMediaScannerConnected, after the connection is up.
         */
        public void startScan() {
            scanCount = 0;
            scannerConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // Queues one scan per path. A null MIME type lets the scanner infer it from the file.
            for(String path : pendingPaths) {
                scannerConnection.scanFile(path, null);
            }
        }

        @Override
        public void onScanCompleted(final String path, Uri uri) {
            Log.d("VELVELOR", "onScanCompleted : " + path);
            scanCount++;
            // Only the last callback passes this test. With three files, the third completion
            // disconnects and triggers a single reload.
            if(scanCount >= pendingPaths.size()) {
                scannerConnection.disconnect();
                // Scan callbacks do not arrive on the main thread, and reloadPhotos touches views
                // and the adapter, so the reload is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadPhotos(pendingPaths);
                    }
                });
            }
        }
    }

    /**
     * Receives gestures from the sheet, header and the two sheet buttons. A downward scroll there
     * pulls a collapsed sheet back open.
     */
    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current, so a negative distanceY
            // means the finger moved down. Grid drags are left to the grid's own touch listener.
            if( distanceY < 0 && !dragging ) {
                if( maxSheetY < gridView.getHeight() )
                    animateSheet(false);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Rebuilt by every loadMediaFiles call. Index i in this list is also the adapter position i.
     */
    private List<PhotoItem> photoItems;
    private PhotoListAdapter photoAdapter;
    /**
     * Caps the picks made here plus startSelectIndex. Defaults to 10.
     */
    private int maxSelectCount;
    /**
     * Number of items already chosen before this screen opened. New selection orders start right
     * after it.
     */
    private int startSelectIndex;
    /**
     * Picks made on this screen. It is reset to 0 by loadMediaFiles and set again by reloadPhotos.
     */
    private int selectedCount;

    private Button closeButton, confirmButton;
    private TextView durationText;

    private int columnWidth;
    private RelativeLayout sheetLayout;
    private FrameRectLayout previewContainer, videoContainer;
    private PreviewImageView previewView;
    private CropView overlayView;
    private VideoPreviewView videoView;
    private GridView gridView;

    private Button galleryButton, cameraButton;
    private PhotoItem currentItem;

    private View sheetBackground;
    private boolean withVideo = false;
    /**
     * Grid position to scroll to once the next sheet animation ends. -1 means none.
     */
    private int pendingScrollPosition = -1;
    private int cameraRequestCode = 300;

    private Button rotateButton;

    /**
     * True while a grid touch is moving the sheet. This makes later move events keep dragging even
     * after the finger returns inside the grid.
     */
    private boolean dragging;
    /**
     * Direction of the latest move, taken from historical samples. On release it picks whether the
     * sheet snaps closed (up) or open (down).
     */
    private boolean scrollingUp = false;
    private float touchStartY;
    /**
     * Full sheet height in pixels. Setting the sheet's Y to finalY minus this puts its bottom edge
     * at finalY.
     */
    private float sheetOffset;
    /**
     * Deltas and start values for the running sheet animation. They are read on every frame by the
     * interpolator in animateSheet.
     */
    private int animMarginDelta = 0;
    private float animYDelta = 0;
    private int animStartMargin = 0;
    private float animStartY = 0;
    /**
     * Grid top margin in pixels when the sheet is fully open.
     */
    private int maxSheetY;

    private RelativeLayout gridContainer = null;
    private GestureDetector  gestureDetector = null;
    private SwipeGestureListener gestureListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(ViewFactory.matchParentLinearParams());
        root.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout header = new RelativeLayout(this);
        header.setLayoutParams(ViewFactory.createFullWidthRelativeParams(50));
        header.setBackgroundColor(Color.WHITE);
        header.setClickable(true);

        gridContainer = new RelativeLayout(this);
        gridContainer.setLayoutParams(ViewFactory.matchParentRelativeParams());
        root.setBackgroundColor(Color.WHITE);

        screenLayout.addView(root);
        root.addView(header);
        root.addView(gridContainer);

        ScreenHelper.initGrid(this);
        columnWidth = ScreenHelper.getCellSize(1);

        closeButton = ViewFactory.createBackgroundButton(this, 32, 32, 0,9,0,0, true, false, false, false,
            R.drawable.ico_close, R.drawable.ico_close);
        confirmButton = ViewFactory.createBackgroundButton(this, 32, 32, 0,0,9,0, true, false, false, true,
                R.drawable.ico_arrow, R.drawable.ico_arrow);

        header.addView(closeButton);
        header.addView(confirmButton);

        int sheetMargin = 3;
        int textHeight = 36;
        // The preview keeps a 3:4 shape inside 20dp side margins, plus room for the top margin and
        // bottom strip. On a 360dp-wide screen, (360 - 40) * 4 / 3 = 426 after integer division,
        // so the sheet is 426 + 3 + 36 = 465dp tall.
        int sheetHeight = (ScreenHelper.getScreenWidthDp() - 40) * 4 / 3 + sheetMargin + textHeight;
        RelativeLayout.LayoutParams params = ViewFactory.matchParentRelativeParams();
        params.height = ScreenHelper.dpToPx(sheetHeight);

        sheetLayout = new RelativeLayout(this);
        sheetLayout.setLayoutParams(params);
        sheetBackground = ViewFactory.createRelativeView(this, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 17, 17, textHeight, false,
                false, false, false, Color.BLACK);

        RelativeLayout.LayoutParams previewMargin = ViewFactory.matchParentRelativeParams();
        previewMargin.topMargin = ScreenHelper.dpToPx(sheetMargin);
        previewMargin.leftMargin = ScreenHelper.dpToPx(20);
        previewMargin.rightMargin = ScreenHelper.dpToPx(20);
        // The bottom margin leaves the text strip and 3dp below the preview, where the gallery and
        // camera buttons sit.
        previewMargin.bottomMargin = ScreenHelper.dpToPx(textHeight + 3);

        previewContainer = new FrameRectLayout(this);
        previewContainer.setLayoutParams(previewMargin);
        previewContainer.setBackgroundColor(Color.WHITE);

        previewView = new PreviewImageView(this);
        previewView.setLayoutParams(ViewFactory.matchParentFrameParams());

        overlayView = new CropView(this);
        overlayView.setLayoutParams(ViewFactory.matchParentFrameParams());
        overlayView.imageView = previewView;

        videoContainer = new FrameRectLayout(this);
        // Shares the preview's margins, so image and video previews occupy the same rectangle and
        // only one is visible at a time.
        videoContainer.setLayoutParams(previewMargin);
        videoContainer.setBackgroundColor(Color.WHITE);

        videoView = new VideoPreviewView(this);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoView.setScaleType(VideoPreviewView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams durationTextMargin = ViewFactory.createFrameParams(50, 24);
        durationTextMargin.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        durationText = new TextView(this);
        durationText.setLayoutParams(durationTextMargin);
        ScreenHelper.applyTextStyle(durationText, 0, 16);
        durationText.setTextColor(Color.BLACK);

        videoContainer.setVisibility(View.GONE);

        final int BUTTON_HEIGHT = 32;
        // Splits the leftover width into thirds around two 160dp buttons. On a 360dp screen each
        // side gap is (360 - 320) / 3 = 13dp.
        galleryButton = ViewFactory.createDrawableButton(this, 160, BUTTON_HEIGHT, 0,(ScreenHelper.getScreenWidthDp()
            - 320)/3,0,2, false, false, true, false, false, 14.0F, null, null,
            ScreenHelper.getCompatDrawable(this, R.xml.btn_gallery_on), ScreenHelper.getCompatDrawable(this, R.xml.btn_gallery_off), null);
        cameraButton = ViewFactory.createDrawableButton(this, 160, BUTTON_HEIGHT, 0,0,(ScreenHelper.getScreenWidthDp()
            - 320)/3,2, false, false, true, true, false, 14.0F, null, null,
            ScreenHelper.getCompatDrawable(this, R.xml.btn_camera_off), ScreenHelper.getCompatDrawable(this, R.xml.btn_camera_on), null);

        rotateButton = ViewFactory.createBackgroundButton(this, 44, 44, 0, 0, BUTTON_HEIGHT,BUTTON_HEIGHT+20, false, false, true, true, R.drawable.btn_rotation, R.drawable.btn_rotation);
        rotateButton.setVisibility(View.GONE);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePreview();
            }
        });

        RelativeLayout.LayoutParams gridMargin = ViewFactory.matchParentRelativeParams();
        // The grid starts right under the fully open sheet. Dragging later changes this margin to
        // slide the grid up over the collapsed sheet.
        gridMargin.topMargin = ScreenHelper.dpToPx(sheetHeight);

        gridView = new GridView(this);
        gridView.setLayoutParams(gridMargin);
        gridView.setColumnWidth(ScreenHelper.dpToPx(columnWidth));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setOnItemClickListener(this);
        gridView.setSelector(android.R.color.transparent);

        maxSheetY = ScreenHelper.dpToPx(sheetHeight);
        // The sheet starts at Y 0 with its bottom at maxSheetY, matching the grid's top margin.
        sheetOffset = maxSheetY;

        gestureListener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(this, gestureListener, null, true);
        // Returning true keeps every sheet touch here so the gesture detector sees the full stream
        // and the touch never falls through to views behind.
        sheetLayout.setOnTouchListener(new View.OnTouchListener() {

             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 gestureDetector.onTouchEvent(event);
                 return true;
             }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen Y is used because the grid itself moves during the drag, which
                    // would shift view-relative coordinates.
                    touchStartY = event.getRawY();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Two historical samples are needed to compare an older and a newer position
                    // within this batched move event.
                    if( event.getHistorySize() >= 2 ) {
                        float olderY = event.getHistoricalY(0);
                        float newerY = event.getHistoricalY(1);
                        scrollingUp = olderY - newerY > 0;
                    }

                    // A negative Y means the finger has left the grid's top edge, and dragging
                    // then takes over from list scrolling until the finger lifts.
                    if( event.getY() < 0 || dragging ) {
                        dragging = true;
                        // Clamps the sheet edge between the header button height and maxSheetY.
                        // With maxSheetY 1200 and a button 96px tall, a finger at 1500 gives 1200
                        // and a finger at 40 gives 96.
                        float finalY = event.getRawY() > maxSheetY ? maxSheetY : event.getRawY();
                        finalY = closeButton.getHeight() < finalY ? finalY : closeButton.getHeight();

                        // Moves the sheet and the grid's top edge to the same Y so the grid stays
                        // glued under the sheet's bottom.
                        sheetLayout.setY(finalY - sheetOffset);
                        ((RelativeLayout.LayoutParams)gridView.getLayoutParams()).topMargin = (int)(finalY);

                        gridContainer.requestLayout();

                        return true;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if( dragging ) {
                        // Snaps the sheet fully closed or open according to the last movement
                        // direction.
                        animateSheet(scrollingUp);

                        dragging = false;
                        return true;

                    } else if( !scrollingUp ) {

                        // A downward swipe at the top of the list reopens the sheet even without a
                        // drag.
                        if( gridView.getFirstVisiblePosition() == 0 ) {
                            animateSheet(scrollingUp);
                            dragging = false;
                        }
                    }
                }

                // False lets the GridView scroll and handle clicks normally for touches that did
                // not move the sheet.
                return false;
            }
        });

        gridContainer.addView(sheetLayout);
        gridContainer.addView(gridView);

        sheetLayout.addView(sheetBackground);
        sheetLayout.addView(previewContainer);
        previewContainer.addView(previewView);
        previewContainer.addView(overlayView);
        sheetLayout.addView(rotateButton);
        sheetLayout.addView(videoContainer);
        videoContainer.addView(videoView);
        videoContainer.addView(durationText);
        sheetLayout.addView(galleryButton);
        sheetLayout.addView(cameraButton);

        maxSelectCount = 10;
        // Only a positive extra replaces the default, so zero or a negative value keeps 10.
        if(getIntent().getIntExtra("maximumSelectCount", 0) > 0 )
            maxSelectCount = getIntent().getIntExtra("maximumSelectCount", 0);

        if(getIntent().getIntExtra("startSelectIndex", 0) > 0 )
            startSelectIndex = getIntent().getIntExtra("startSelectIndex", 0);

        withVideo = getIntent().getBooleanExtra("withVideo", false);
        selectedCount = 0;

        // loadMediaFiles creates photoAdapter, which reloadPhotos, getCheckedItems and onItemClick
        // all read, so grid taps do nothing useful until this grants access.
        requestStoragePermissions();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onCloseClick(); }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onConfirmClick(); }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onGalleryClick(); }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onCameraClick(); }
        });
        // These listeners feed the gesture detector but return false, so the buttons still receive
        // their clicks.
        cameraButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        galleryButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        header.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    private void handleCameraResult(Intent data) {

        // Reads the paths CameraActivity returned. With no paths, nothing is scanned and the grid
        // is left unchanged.
        final ArrayList<String> originFiles = data.getStringArrayListExtra("file_list");
        if(originFiles != null && originFiles.size() > 0) {
            new MediaScanHandler(SelectPhotoNEditActivity.this, originFiles).startScan();
        }
    }

    /**
     * Rebuilds the grid after camera capture while keeping the current selection. The checked
     * items keep their orders, the new files are appended after them, the list is requeried, and
     * both are matched back by path. The last new file becomes the preview.
     */
    private void reloadPhotos(ArrayList<String> files) {
        ArrayList<LabeledIndex> selectedPhotos = new ArrayList<>();
        int i = 0;
        // i counts the checked items first. After this loop it equals the number of kept picks.
        for(PhotoItem item : getCheckedItems()) {
            i++;
            selectedPhotos.add(new LabeledIndex(item.path, item.selectionOrder));
        }

        for(String file : files) {
            // New files get orders after the kept items, which start after startSelectIndex. With
            // start index 2, 2 checked and 1 new file, the new file gets order 5, and i ends at 3.
            i++;
            selectedPhotos.add(new LabeledIndex(file, startSelectIndex + i));
        }
        // The fresh query replaces every PhotoItem, so the saved check states must be reapplied to
        // the new objects below.
        loadMediaFiles();

        PhotoItem checkedItem = null;
        for(PhotoItem item : photoItems) {
            for(LabeledIndex index : selectedPhotos) {
                if(!item.path.equals(index.label)) {
                    continue;
                }

                item.selectionOrder = index.index;
                item.checked = true;
                // A matched entry is removed so the list shrinks to the unmatched remainder. The
                // break right after it ends the inner loop at the first match.
                selectedPhotos.remove(index);

                // Only the highest order, the last new file, equals startSelectIndex + i. With
                // start 2 and i 3, the item with order 5 becomes the preview.
                if(item.selectionOrder == startSelectIndex + i) {
                    checkedItem = item;
                }

                Log.d("VELVELOR", "reload photo : checked photo is " + item.path);
                break;
            }

            // Stops scanning the media list once every saved selection has found its item.
            if(selectedPhotos.size() <= 0)
                break;
        }

        // Counts kept picks plus new files, even if a new file was not found in the query.
        selectedCount = i;

        if(checkedItem != null) {
            currentItem = checkedItem;
            showItemPreview(currentItem);
        }
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a dialog with just an OK button. Its listener takes no action of its own.
     */
    private void showAlert(String message) {
        MessageDialog.showWithButtons(SelectPhotoNEditActivity.this, new OnButtonClickListener() {
            @Override
            public void onButtonClick(MessageDialog dialog, int id) {

            }
        }, getLocalizedString(R.string.alert_title), message, null, getLocalizedString(android.R.string.ok), 0);
    }

    /**
     * For videos, label holds the formatted duration.
     */
    private boolean isInvalidVideo(PhotoItem item) {
        // Applies only to non-image items that have a duration label. Images and videos without a
        // label never count as invalid.
        boolean invalidVideo = false;
        if( item.type != PhotoItem.PHOTO_TYPE_IMAGE && item.label != null && !item.label.isEmpty() ) {
            final int MAX_VIDEO_SIZE = 53500000;
            // The limit is in bytes, so a 53,500,000-byte file is rejected before its duration is
            // checked.
            if( item.size >= MAX_VIDEO_SIZE ) { //File size of 53.5 MB or more
                invalidVideo = true;
            } else {
                try {
                    // Reads the label as minutes then seconds. "0:15" passes, while "0:16" and
                    // "1:02" are rejected. A label that fails to parse leaves the video valid.
                    String[] items = item.label.split(":");
                    Integer min = Integer.parseInt(items[0]);
                    Integer sec = Integer.parseInt(items[1]);
                    if( min > 0 || sec > 15) { //Over 15 second
                        invalidVideo = true;
                    }
                } catch(Exception e) {

                }
            }
        }
        return invalidVideo;
    }

    /**
     * Request code 1 is answered in onRequestPermissionsResult. When both permissions are already
     * held, or granted at install below 23, the grid loads at once.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            // Both permissions are requested together if either one is missing. The answer comes
            // back under request code 1.
            if(writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED ) {
                this.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else {
                loadMediaFiles();
            }
        }
        else {
            loadMediaFiles();
        }
    }

    /**
     * Removes each file directly under the cache directory, including temp images and thumbnails
     * from the upload.
     */
    private void clearCacheFiles() {
        File dir = getCacheDir();
        File[] files = dir.listFiles();
        for(File file : files) {
            file.delete();
        }
    }

    /**
     * Collects checked items in adapter order, then sorts them by ascending selectionOrder. Orders
     * 7, 3, 5 come back as 3, 5, 7.
     */
    private List<PhotoItem> getCheckedItems() {
        List<PhotoItem> selected = new ArrayList<>();
        for(int i=0; i<photoAdapter.getCount(); i++) {
            PhotoItem item = photoAdapter.getItem(i);
            if(item.checked) {
                // Items that never got their own crop frame take the frame the preview shows at
                // call time.
                if(item.bounds == null) {
                    item.bounds = previewView.getFrame();
                }
                selected.add(item);
            }
        }

        if(selected.size() == 0)
            return selected;

        Collections.sort(selected, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem lhs, PhotoItem rhs) {
                int first = lhs.selectionOrder;
                int next = rhs.selectionOrder;
                if(next > first)
                    return -1;
                else if( next < first )
                    return 1;
                else
                    return 0;
            }
        });

        return selected;
    }

    /**
     * Adds 90 degrees per tap without wrapping, so the value grows 90, 180, 270, 360. The
     * animation targets that absolute angle, and the same value feeds showPreview on the next
     * load. It needs a currentItem, and the button is only shown for image previews.
     */
    private void rotatePreview() {
        currentItem.orientation += 90;
        previewView.animate().rotation(currentItem.orientation).setDuration(300).withEndAction(new Runnable() {
            public void run() {
                // Re-raises the rotate button after the animation so it stays clickable above the
                // preview views.
                previewContainer.bringChildToFront(rotateButton);
            }
        }).start();
    }

    /**
     * Fits the bitmap and the crop overlay to the container's frame, applies the saved rotation,
     * and stacks preview, overlay and rotate button in that order from back to front.
     */
    public void showPreview(Bitmap bitmap, int orientation) {
        previewView.setBitmapAndBounds(previewContainer.getFrame(), bitmap);
        overlayView.setCropFrame(previewContainer.getFrame());
        previewView.setRotation(orientation);

        previewContainer.bringChildToFront(previewView);
        previewContainer.bringChildToFront(overlayView);

        previewView.invalidate();
        overlayView.invalidate();

        previewContainer.bringChildToFront(rotateButton);
    }

    /**
     * Builds one multipart request to the configured upload path. Each image is sent from its
     * cached copy under getFileName. Each video is sent as the original file, a cached thumbnail
     * and a timing entry.
     */
    public void uploadPhotos(List<PhotoItem> selected) {
        HttpClient client = HttpClient.getInstance(VelveLorApp.getInstance().getServerUrl() + getString(R.string.file_upload));
        MultipartBody.Builder builder = client.newBuilder();
        String tmpDir = getCacheDir() + "/";
        for(int i=0; i<selected.size(); i++) {
            PhotoItem item = selected.get(i);

            if( item.type == PhotoItem.PHOTO_TYPE_IMAGE ) {
                String tempPath = tmpDir + item.getFileName();
                // The cached file must already exist when the body is built, which is why this
                // runs only after the temp-file task reports back.
                builder.addFormDataPart("files", item.getFileName(), RequestBody.create(MediaType.parse("image/jpg"), new File(tempPath)));

            } else {
                String thumbnailPath = tmpDir + item.getThumbnailName();
                // Videos send the original file with its MIME type, a cached thumbnail, and a
                // "file=duration" entry.
                builder.addFormDataPart("files", item.getFileName(), RequestBody.create(MediaType.parse(item.mimeType), new File(item.path)));
                builder.addFormDataPart("files", thumbnailPath, RequestBody.create(MediaType.parse("image/jpg"), new File(thumbnailPath)));
                builder.addFormDataPart("times", item.getFileName() + "=" + item.label);
            }
        }

        // The cache is cleared and the reply body is handed back as Result_upload_files, with
        // RESULT_OK only for a successful status.
        client.post(builder.build(), new ResultCallback() {
            @Override
            public void onResult(int status, String body) {
                Log.d("file_upload", "onResponse : " + body);
                clearCacheFiles();
                hideLoading();

                Intent intent = getIntent();
                intent.putExtra("Result_upload_files", body);
                // Only a 2xx status yields RESULT_OK. The body is attached either way, and the
                // activity finishes in both cases.
                setResult(status >= 200 && status < 300 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);

                finish();
            }
        });
    }

    /**
     * Updates the check badge of the matching on-screen cell. Only currently attached grid
     * children are visited, so off-screen cells pick up state when the adapter rebinds them.
     */
    public void refreshCheckState(PhotoItem edited) {
        for(int i=0; i<gridView.getChildCount(); i++) {
            PhotoItemView view = (PhotoItemView)gridView.getChildAt(i);
            if(view.item.equals(edited)) {
                view.setCheck(edited.checked);
            }
        }
    }

    /**
     * Snaps the sheet and grid from their current place to fully collapsed (true) or fully open
     * (false). Collapsed puts the grid's top at the header button height, and open puts it at
     * maxSheetY with the sheet at Y 0. It returns true in every case.
     */
    public boolean animateSheet(boolean scrollingUp) {
        animMarginDelta = 0;
        animYDelta = 0;
        animStartMargin = ((RelativeLayout.LayoutParams)gridView.getLayoutParams()).topMargin;
        animStartY = sheetLayout.getY();

        if( scrollingUp ) {
            // To desired start position
            animMarginDelta = closeButton.getHeight() - animStartMargin;
            // With maxSheetY 1200, button height 96, margin 600 and sheet Y -600, collapsing gives
            // margin delta 96 - 600 = -504 and Y delta 96 - 1200 + 600 = -504, so both edges move
            // together.
            animYDelta = closeButton.getHeight() - maxSheetY - animStartY;
        } else {
            animMarginDelta = maxSheetY - animStartMargin;
            // Opening from the same state gives margin delta 1200 - 600 = 600 and Y delta 600,
            // which ends at margin 1200 and Y 0.
            animYDelta = 0 - animStartY;
        }

        // Already at the target, so there is no animation and no end action. A pending scroll
        // position then waits for the next animation.
        if( animMarginDelta == 0 ) {
            return true;
        }

        // The interpolator is called once per frame, so it doubles as the frame hook. It moves the
        // grid margin and sheet Y by the linear input fraction, then returns the eased value.
        gridContainer.animate().setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator() {

            @Override
            public float getInterpolation(float input) {
                ((RelativeLayout.LayoutParams)gridView.getLayoutParams()).topMargin = animStartMargin + (int)(animMarginDelta * input);
                sheetLayout.setY(animStartY + (int)(animYDelta * input));
                gridContainer.requestLayout();
                return super.getInterpolation(input);
            }

        }).withEndAction(new Runnable() {

            @Override
            public void run() {
                // A scroll requested by onItemClick runs after the sheet settles and is then
                // cleared.
                if(pendingScrollPosition < 0)
                    return;

                gridView.smoothScrollToPosition(pendingScrollPosition);
                pendingScrollPosition = -1;
            }

        }).start();

        return true;
    }

    /**
     * Shows either the image preview with its rotate button or the looping video preview. A null
     * item leaves the image container visible with no rotate button.
     */
    public void showItemPreview(PhotoItem item) {
        if(item == null) {
            previewContainer.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
            return;
        }

        if(item.type == PhotoItem.PHOTO_TYPE_IMAGE) {
            previewContainer.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            rotateButton.setVisibility(View.VISIBLE);

            // Loads the bitmap asynchronously. The callback reads currentItem's orientation when
            // the bitmap arrives, and callers set currentItem to this item first.
            BitmapLoadTask task = new BitmapLoadTask(this, new BitmapListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    showPreview(bitmap, currentItem.orientation);
                }
            }, item.path);
            task.execute();
            return;
        }

        previewContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.GONE);
        // For videos the label holds the formatted duration, shown in the corner of the video
        // preview.
        durationText.setText(item.label);

        videoView.setDataSource(item.path);
        videoView.setLooping(true);
        videoView.start();
    }

    public void openCameraWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                // The answer returns under request code 2, and a grant opens the camera from
                // there.
                this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 2);
                return;
            }
        }

        openCamera();
    }

    /**
     * Queries the external files table for images, plus videos when withVideo is set, newest
     * first. It rebuilds photoItems and the adapter and resets selectedCount to 0.
     */
    protected void loadMediaFiles() {

        photoItems = new ArrayList<>();
        String[] projection = {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,  MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION
        };
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if(withVideo)
            where += " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, where, null, order);

        selectedCount = 0;
        if (cursor.moveToFirst()) {
            do {
                int type = CursorUtils.getInt(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);

                PhotoItem item = new PhotoItem();
                // 1: image, 3: video
                item.type = type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? 1 : 3;
                item.id = CursorUtils.getInt(cursor, MediaStore.Files.FileColumns._ID);
                item.path = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.DATA);
                // uploadPhotos sends it as the video's content type.
                item.mimeType = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.MIME_TYPE);

                String size = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.SIZE);
                // Entries with no size or size "0" are skipped. Inside do-while, continue jumps to
                // the moveToNext condition, so the cursor still advances.
                if(size == null || size.equals("0"))
                    continue;

                item.size = Long.parseLong(size);
                if( type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ) {
                    item.orientation = 0;
                } else {
                    // The video duration is stored as the label, which isInvalidVideo parses and
                    // uploadPhotos sends as the video's time.
                    item.label = DurationFormatter.formatDuration(CursorUtils.getString(cursor, MediaStore.Video.VideoColumns.DURATION));
                }

                item.selectionOrder = 0;
                photoItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        photoAdapter = new PhotoListAdapter(this, photoItems);
        gridView.setAdapter(photoAdapter);
    }

    /**
     * Continues numbering from the current item's order, or from startSelectIndex when nothing is
     * selected. With limit 10 and a current order of 10, the alert shows and CameraActivity is not
     * started.
     */
    public void openCamera() {
        Intent intent = new Intent(SelectPhotoNEditActivity.this, CameraActivity.class);
        int index = currentItem != null && currentItem.selectionOrder > 0 ? currentItem.selectionOrder : startSelectIndex;
        intent.putExtra("startSelectIndex", index);
        intent.putExtra("maximumSelectCount", maxSelectCount);

        if(index >= maxSelectCount) {
            showAlert(String.format(getLocalizedString(R.string.alert_rule_upload_max_selected), maxSelectCount));
            return;
        }

        startActivityForResult(intent, cameraRequestCode);
    }

    /* Event Handler Section */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCloseClick() {
        onBackPressed();
    }

    public void onConfirmClick() {
        // When the caller already holds the maximum, confirming just closes without uploading.
        if(startSelectIndex >= maxSelectCount) {
            onCloseClick();
            return;
        }

        if(selectedCount == 0) {
            showAlert(getLocalizedString(R.string.alert_rule_upload_not_selected));
            return;
        }

        // Saves the on-screen crop frame to the item being previewed. Items without a frame get
        // the same frame inside getCheckedItems.
        currentItem.bounds = previewView.getFrame();
        showLoading();

        List<PhotoItem> selected = getCheckedItems();

        // Writes the sorted picks to temp files using the overlay's crop frame, then uploads the
        // items it returns. The loading indicator stays up until the upload callback hides it.
        SaveTempFileTask task = new SaveTempFileTask(this, new ItemsListener() {
            @Override
            public void onItemsLoaded(List<PhotoItem> items) {
                uploadPhotos(items);
            }
        }, overlayView.getFrame());
        task.execute(selected);
    }

    public void onGalleryClick() {

    }

    public void onCameraClick() {
        openCameraWithPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, so the grid stays as it was.
        if( resultCode != RESULT_OK )
            return;

        if(requestCode == cameraRequestCode) {
            handleCameraResult(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial counts as a denial for the whole request, and so does an interrupted
        // request, which has no results.
        boolean granted = grantResults.length > 0;
        for(int i=0; i<grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        switch(requestCode) {
            // Without storage access the screen cannot list anything, so the dialog's button
            // finishes the activity.
            case 1: {
                if( granted ) {
                    loadMediaFiles();
                } else {
                    OnButtonClickListener listener = new OnButtonClickListener() {
                        @Override
                        public void onButtonClick(MessageDialog dialog, int id) {
                            finish();
                        }
                    };
                    MessageDialog.showMessage(this, listener, getLocalizedString(R.string.alert_cannnot_access_externalstorage), getLocalizedString(R.string.common_confirm));
                }
            }
                break;

            case 2: {
                if( granted ) {
                    openCamera();
                } else {
                    // A camera denial only informs the user, and the grid stays usable.
                    MessageDialog.showMessage(this, null, getLocalizedString(R.string.alert_cannnot_access_camera), getLocalizedString(R.string.common_confirm));
                }
            }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoItem item = photoAdapter.getItem(position);
        final int type = item.type;
        switch(type) {
            case PhotoItem.PHOTO_TYPE_CAMERA: {
                //camera click
                openCameraWithPermission();
                break;
            }

            default: {
                // The limit applies only to new picks, so a checked item can always be unchecked.
                if(selectedCount+startSelectIndex >= maxSelectCount && !item.checked) {

                    if(maxSelectCount != 1) {
                        String message = String.format(getLocalizedString(R.string.alert_rule_upload_max_selected), maxSelectCount);
                        showAlert(message);
                        return;
                    }

                    // With a limit of 1, a new tap replaces the old pick: everything is unchecked
                    // and the count reset before the new item is checked below.
                    selectedCount = 0;
                    for(int i=0; i<photoItems.size(); i++) {
                        photoItems.get(i).checked = false;
                        refreshCheckState(photoItems.get(i));
                    }
                }

                item.checked = !item.checked;
                final PhotoItemView itemView = (PhotoItemView)view;
                itemView.setCheck(item.checked);

                // Items ordered after the removed one move down by one so orders stay contiguous.
                // Removing 4 from orders 3, 4, 5 leaves 3, 4. The remaining item with the highest
                // order becomes the preview.
                if(!item.checked) {     //선택해제
                    item.orientation = 0;
                    selectedCount--;

                    int selectIndex = -1;
                    int maxOrder = 0;

                    for(int i=0; i<photoItems.size(); i++) {
                        PhotoItem photoItem = photoItems.get(i);
                        if(photoItem.equals(item))
                            continue;

                        if(photoItem.selectionOrder > item.selectionOrder) {
                            photoItem.selectionOrder--;
                            refreshCheckState(photoItem);
                        }

                        if(maxOrder < photoItem.selectionOrder) {
                            maxOrder = photoItem.selectionOrder;
                            selectIndex= i;
                        }
                    }
                    item.selectionOrder = 0;

                    // No other item is selected, so the preview's background is cleared instead of
                    // showing a new item.
                    if(selectIndex < 0) {
                        previewView.setBackground(null);
                    } else {
                        currentItem = photoItems.get(selectIndex);
                        showItemPreview(currentItem);
                    }
                } else {    //선택
                    // Too large or too long videos are unchecked again, and the count and orders
                    // stay untouched.
                    if(isInvalidVideo(item)) {
                        item.checked = !item.checked;
                        itemView.setCheck(item.checked);
                        String message = getLocalizedString(R.string.alert_rule_upload_video_time);
                        showAlert(message);
                        return;
                    }

                    selectedCount++;
                    // With startSelectIndex 2, the third pick on this screen gets order 5.
                    item.selectionOrder = selectedCount + startSelectIndex;
                    refreshCheckState(item);

                    // Keeps the crop frame of the outgoing preview before switching, so each pick
                    // retains its own framing for upload.
                    if( currentItem != null )
                        currentItem.bounds = previewView.getFrame();

                    currentItem = item;
                    showItemPreview(item);
                    // Opens the sheet to show the new preview. The end action then scrolls to this
                    // position, which is stored before the animation finishes.
                    animateSheet(false);
                    pendingScrollPosition = position;
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }
}
