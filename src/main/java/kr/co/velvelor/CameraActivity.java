/*
 * Lets the user take a limited number of photos with CameraX, save each one as a JPEG and return
 * the saved paths to the caller. onCreate reads the starting count and the limit from the
 * launching intent, wires the four buttons to onClick and posts startCamera to the preview view.
 * takePicture runs the capture callback on a single background executor, which rotates, saves and
 * scales the image. It then hops back to the UI thread to add a thumbnail whose tag is the saved
 * path. selectedCount is shared by these paths: it is raised before each capture and lowered when
 * a capture fails or a thumbnail is removed. The confirm dialog returns the tagged paths still in
 * the strip, and the close dialog deletes those files.
 */
package kr.co.velvelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.util.BitmapUtils;

/**
 * Serves as the one click listener for the four buttons registered in onCreate and dispatches on
 * the view id.
 */
public class CameraActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    private TextureView previewView = null;
    /**
     * Both use cases built in startCamera use this lens. onClick flips it between BACK and FRONT,
     * and takePicture uses it to choose the file name prefix.
     */
    private CameraX.LensFacing cameraSelector = CameraX.LensFacing.BACK;
    /**
     * Rebuilt on every startCamera call so it targets the current lens. It stays null until the
     * posted startCamera first runs, and calling takePicture before then throws inside its try
     * block.
     */
    private ImageCapture imageCapture =null;
    /**
     * Maps Surface rotation constants to degrees for updatePreviewTransform. For example,
     * ROTATION_90 gives 90, and the preview is then turned by -90.
     */
    private static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();
    static {
        ROTATION_DEGREES.append(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.append(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.append(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.append(Surface.ROTATION_270, 270);
    }
    private LinearLayout thumbnailLayout = null;
    private HorizontalScrollView thumbnailScroll = null;

    /**
     * Created lazily in addThumbnail and grows by one path for each successful save. Removing a
     * thumbnail leaves its entry here, so the dialogs build their lists from getSavedFileNames
     * instead.
     */
    private ArrayList<String> savedFileNames = null;
    /**
     * Number of pictures already chosen before this screen opened, read from the startSelectIndex
     * extra in onCreate.
     */
    private int startSelectIndex = 0;
    /**
     * Upper bound for selectedCount, read from the maximumSelectCount extra with a default of 10.
     */
    private int maxSelectCount = 10;
    /**
     * Counts the pictures that count against the limit, including captures still being processed.
     * For example, with startSelectIndex 3 and a limit of 10, seven more shots are allowed.
     */
    private int selectedCount = startSelectIndex;

    /**
     * Runs every capture callback on one background thread, so rotation, JPEG writing and scaling
     * happen off the UI thread and one at a time. onDestroy shuts it down.
     */
    private ExecutorService captureExecutor = Executors.newSingleThreadExecutor();

    /**
     * Posting this to the preview view delays binding until the view's queue runs it, so
     * previewView has a size and a display when updatePreviewTransform reads them.
     */
    private Runnable startPreviewTask = new Runnable() {
        @Override
        public void run() {
            startCamera();
        }
    };


    /**
     * Called on the UI thread from the capture callback with a scaled bitmap and the saved path.
     * The path becomes the view tag, which is how removeThumbnail and getSavedFileNames later find
     * the file.
     */
    private void addThumbnail(Bitmap thumbnail, String fileName) {
        if (thumbnail == null) {
            Toast.makeText(this, getStringRes(R.string.toast_failed_save_file), Toast.LENGTH_SHORT).show();
            // The failed picture takes no place.
            selectedCount--;
            return;
        }

        if(savedFileNames == null) {
            savedFileNames = new ArrayList<String>();
        }

        savedFileNames.add(fileName);

        // attachToRoot is false, so the layout params come from thumbnailLayout while the view
        // itself is appended explicitly at the end of the strip.
        View thumbView = getLayoutInflater().inflate(R.layout.takepic_thumb, thumbnailLayout, false);

        if(thumbView == null) return;
        // This tag is the only link between the view and its file.
        thumbView.setTag(fileName);

        ImageView imgPic = thumbView.findViewById(R.id.imgPic);
        View imgClose = thumbView.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the close icon, and removeThumbnail acts on its parent, so imgClose must
                // sit directly inside the inflated thumbnail root.
                removeThumbnail(v);
            }
        });
        imgPic.setImageBitmap(thumbnail);
        thumbnailLayout.addView(thumbView);
        // The new entry was appended at the right end, so scrolling fully right keeps it in view.
        thumbnailScroll.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Removes the thumbnail that holds the clicked close icon, deletes its file and frees one
     * slot. A parent without a String tag is still removed from the strip, but the file and the
     * count are left unchanged.
     */
    private void removeThumbnail(View view) {
        View parent = (View) view.getParent();
        thumbnailLayout.removeView(parent);
        Object tag = parent.getTag();
        if(!(tag instanceof String)) return;

        deletePictureFile( (String)tag);
        selectedCount--;
    }

    /**
     * File.delete reports failure by returning false, which is ignored here; only thrown
     * exceptions are logged.
     */
    private void deletePictureFile(String fileName){
        try{
            new File(fileName).delete();
        }catch (Exception ex){
            Log.e("VELVELOR", "occur error when remove the file : " + fileName);
        }
    }

    /**
     * Informational dialog with a single OK label; its listener ignores the click.
     */
    private void showAlert(String msg) {
        MessageDialog.showWithButtons(this, new OnButtonClickListener() {
            @Override
            public void onButtonClick(MessageDialog dialog, int buttonIndex) {

            }
        }, getStringRes(R.string.alert_title), msg, null
                , getStringRes(android.R.string.ok), 0);
    }


    /**
     * On button index 1, the paths of the thumbnails still in the strip are returned under the
     * file_list extra with RESULT_OK, and the activity finishes. Any other index leaves the screen
     * open.
     */
    private void confirmComplete() {
        MessageDialog.showWithButtons(this, new OnButtonClickListener() {
            @Override
            public void onButtonClick(MessageDialog dialog, int buttonIndex) {
                Log.d("VELVELOR", "button index = " + buttonIndex);
                if(buttonIndex == 1) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("file_list", getSavedFileNames());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, null, getStringRes(R.string.complete_activity)
                , getStringRes(R.string.common_cancel), getStringRes(R.string.common_ok), 0);
    }

    /**
     * On button index 1, every file still in the strip is deleted and the activity finishes with
     * RESULT_CANCELED. The cancel button and the back key both open this dialog.
     */
    private void confirmClose() {
        MessageDialog.showWithButtons(this, new OnButtonClickListener() {
            @Override
            public void onButtonClick(MessageDialog dialog, int buttonIndex) {
                Log.d("VELVELOR", "button index = " + buttonIndex);
                if(buttonIndex == 1) {
                    ArrayList<String> fileNames = getSavedFileNames();
                    for(String fileName : fileNames) {
                        deletePictureFile(fileName);
                    }
                    thumbnailLayout.removeAllViews();
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }
        }, null, getStringRes(R.string.close_activity)
                , getStringRes(R.string.common_cancel), getStringRes(R.string.common_ok), 0);
    }

    /**
     * Rebuilds the path list from the strip's child tags in display order, so it reflects
     * removals. Children without a String tag are skipped, and an empty strip gives an empty list.
     */
    private ArrayList<String> getSavedFileNames() {
        ArrayList<String> fileNames = new ArrayList<String>();

        for(int idx=0; idx < thumbnailLayout.getChildCount(); idx++) {
            View view = thumbnailLayout.getChildAt(idx);
            Object tag = view.getTag();

            if(tag == null || !(tag instanceof String)) continue;

            fileNames.add((String)tag);
        }

        return fileNames;
    }

    /**
     * Builds a preview use case and a capture use case for the current lens and binds both to this
     * activity's lifecycle. When switching lenses, onClick calls CameraX.unbindAll before calling
     * this again.
     */
    private  void startCamera(){

        PreviewConfig.Builder builder = new PreviewConfig.Builder();
        // The target resolution is a request; CameraX may choose a nearby supported size.
        builder.setTargetResolution(new Size(360, 480));
        builder.setLensFacing(cameraSelector);
        Preview preview = new Preview(builder.build());

        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
            @Override
            public void onUpdated(Preview.PreviewOutput output) {
                // The TextureView is removed and re-added before the new SurfaceTexture is set on
                // it. Index 0 keeps it beneath the parent's other children.
                ViewGroup parent = (ViewGroup)previewView.getParent();
                parent.removeView(previewView);
                parent.addView(previewView,0);
                previewView.setSurfaceTexture(output.getSurfaceTexture());
                // Reapplied for each new output so the preview follows the current display
                // rotation.
                updatePreviewTransform();
            }
        });
        ImageCaptureConfig.Builder imageCaptureBuilder = new ImageCaptureConfig.Builder();
        // MIN_LATENCY favours capture speed over image quality.
        imageCaptureBuilder.setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY);
        imageCaptureBuilder.setLensFacing(cameraSelector);

        imageCapture = new ImageCapture(imageCaptureBuilder.build());

        CameraX.bindToLifecycle(this, preview, imageCapture);

    }

    /**
     * Reserves a slot before the capture starts, so quick repeated taps cannot pass the limit
     * while earlier captures are still being processed. For example, with a limit of 10 and
     * selectedCount at 9, the first tap raises it to 10 and a second tap shows the alert.
     */
    private void takePicture(){
        if(selectedCount >= maxSelectCount ) {
            showAlert( String.format(getStringRes(R.string.alert_rule_upload_max_selected), maxSelectCount));
            return;
        }
        selectedCount++;

        try {
            // The prefix is chosen by lens, and %s is filled with the current time in
            // milliseconds.
            String format = "velvelor_%s.jpg";
            if (cameraSelector == CameraX.LensFacing.FRONT) {
                format = "fapeef_%s.jpg";
            }
            final String fileName = String.format(format, System.currentTimeMillis());

            // These callbacks run on captureExecutor rather than the UI thread, so UI changes and
            // selectedCount updates inside them are posted back with runOnUiThread.
            imageCapture.takePicture(captureExecutor, new ImageCapture.OnImageCapturedListener() {

                @Override
                public void onError(ImageCapture.ImageCaptureError error, String message, Throwable cause) {
                    super.onError(error, message, cause);
                    // The failed capture takes no place.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Decremented on the UI thread, the same thread that runs
                            // takePicture's increment.
                            selectedCount--;
                        }
                    });
                }

                /**
                 * 이미지 캡처가 성공한 후 호출
                 * 다른 Thread 에서 UI 작업을 할 수 없기 때문에 Runnable 을 이용
                 *
                 * @param image    찍힌 이미지 데이터를 담고 있는 이미지 객체
                 * @param rotationDegrees 찍힌 이미지의 회전 각도
                 */
                @Override
                public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {

                    Log.d("VELVELOR", "rotationDegrees : " + rotationDegrees);

                    //캡처된 이미지 회전을 위한 Matrix 객체
                    Matrix matrix = new Matrix();
                    float centerX = previewView.getWidth() / 2f;
                    float centerY = previewView.getHeight() / 2f;
                    // 270도이면 좌우로 반전하고 90도로 회전
                    if (rotationDegrees == 270) {
                        // setScale resets the matrix to a horizontal flip, and postRotate then
                        // applies the rotation after it, so the order of these two calls matters.
                        matrix.setScale(-1, 1);
                        // Reassigning the parameter also changes the value passed to
                        // super.onCaptureSuccess below.
                        rotationDegrees = 90;
                    }

                    matrix.postRotate(rotationDegrees, centerX, centerY);

                    // 캡처한 이미지를 회전된 Bitmap 으로 변환
                    Bitmap bitmap = BitmapUtils.getInstance().toRotatedBitmap(image, matrix);
                    Log.d("VELVELOR", " create bitmap  w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
                    String path = fileName;
                    File directory = BitmapUtils.getInstance().getAlbumDirectory();

                    // A null result skips thumbnail creation and makes addThumbnail report the
                    // failure.
                    final String savedPath = BitmapUtils.getInstance().saveJpeg(bitmap, directory, path);

                    Log.d("VELVELOR", " write bitmap  ");
                    Bitmap thumbnail = null;
                    if(savedPath != null) {
                        // Quarter-size copy for the strip; for example, 3000x4000 becomes
                        // 750x1000. Passing false for filter gives nearest-neighbour sampling.
                        thumbnail = Bitmap.createScaledBitmap(bitmap, ( bitmap.getWidth() / 4), (bitmap.getHeight() / 4), false);
                    }
                    Log.d("VELVELOR", " create thumbnail of bitmap  ");
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final Bitmap thumb = thumbnail;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addThumbnail(thumb, savedPath);
                        }
                    });
                    // 다음 이미지 처리를 위해 상위 구현 호출
                    super.onCaptureSuccess(image, rotationDegrees);
                }
            });

        } catch (Exception e) {
            // Any exception thrown while starting the capture, including imageCapture still being
            // null, gives back the slot reserved above.
            selectedCount--;
        }

    }

    /**
     * Rotates the TextureView content about its centre by the negative display rotation; for
     * example, ROTATION_270 gives -270 degrees. getDisplay only returns a display once the view is
     * attached.
     */
    private void updatePreviewTransform(){
        Matrix matrix = new Matrix();
        float centerX = previewView.getWidth() / 2f;
        float centerY = previewView.getHeight() / 2f;
        int rotationDegrees = -ROTATION_DEGREES.get(previewView.getDisplay().getRotation());
        matrix.postRotate(rotationDegrees, centerX, centerY);
        previewView.setTransform(matrix);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the cancel button instead of finishing at
        // once.
        confirmClose();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTakePic:
                takePicture();
                break;
            case R.id.btnCancel:
                confirmClose();
                break;
            case R.id.btnChangeCamera:
                // The lens field is flipped first. If any call in the try block then throws, the
                // exception is ignored and the remaining calls are skipped.
                cameraSelector = (cameraSelector == CameraX.LensFacing.BACK) ? CameraX.LensFacing.FRONT : CameraX.LensFacing.BACK;
                try {
                    CameraX.getCameraWithLensFacing(cameraSelector);
                    // Unbinding removes the previous lens's use cases before startCamera binds new
                    // ones for cameraSelector.
                    CameraX.unbindAll();
                    startCamera();
                } catch (Exception ex) {
                }
                break;
            case R.id.btnConfirm:
                confirmComplete();
                break;
        }
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_act);

        // The count of pictures chosen elsewhere and the cap, defaulting to 0 and 10.
        startSelectIndex = getIntent().getIntExtra("startSelectIndex", 0);
        maxSelectCount = getIntent().getIntExtra("maximumSelectCount", 10);
        // Re-seeded here because the field initializer ran while startSelectIndex was still 0.
        selectedCount = startSelectIndex;

        findViewById(R.id.btnTakePic).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnChangeCamera).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);

        thumbnailLayout = findViewById(R.id.llPicgroup);
        thumbnailScroll = findViewById(R.id.scrollView);

        previewView = findViewById(R.id.preview);
        previewView.post(startPreviewTask);
        previewView.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets already queued tasks finish but accepts no new ones.
        captureExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Reads text from the application's locale-specific Resources so labels follow the language
     * chosen in the app. It returns an empty string if those resources were never set.
     */
    public String getStringRes(int resId) {
        return VelveLorApp.getInstance().getLocalizedString(resId);
    }
}
