/*
 * Tests the select-and-edit screen. It covers a media grid listed newest first, the preview with
 * rotation and a crop frame, a sheet that folds, the video rules, upload to a local backend, and
 * pictures returned by the camera screen. Setup puts three images and two videos in one "Trip"
 * folder, grants storage and builds the web screen. Private views are reached by field name
 * through view(). Cells are tapped with PhotoPickerTest's helpers and the main looper is then
 * idled so animations and loads finish. Alerts are read by their texts and dismissed. A fixed
 * 360×800 dp screen keeps layout numbers such as frame and margin sizes stable.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.velvelor.host.BackendServer;
import kr.co.velvelor.host.MediaStoreProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class SelectEditTest {

    private VelveLorApp app;
    private MediaStoreProvider media;
    private SelectPhotoNEditActivity screen;
    private BackendServer backend;

    @Before
    public void device() throws Exception {
        app = Host.startApp();
        media = MediaStoreProvider.register();
        media.addImage("Trip", "img1.jpg", 400, 300, 0xFFE53935);
        media.addImage("Trip", "img2.jpg", 300, 400, 0xFF43A047);
        // A zero-byte video: the grid with videos has four cells, not five, so it is left out.
        media.addVideo("Trip", "empty.mp4", 0, 3000);
        media.addImage("Trip", "img3.jpg", 640, 480, 0xFF1E88E5);
        // Two million bytes and 5000 ms, which the grid shows as "00:05".
        media.addVideo("Trip", "clip.mp4", 2_000_000, 5000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is opened from the web screen, which sets up ScreenHelper.
        Robolectric.buildActivity(HybridMainActivity.class).setup();
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    private SelectPhotoNEditActivity open(int start, int max, boolean withVideo) {
        Intent intent = new Intent(app, SelectPhotoNEditActivity.class).putExtra("startSelectIndex", start)
                .putExtra("maximumSelectCount", max).putExtra("withVideo", withVideo);
        screen = Robolectric.buildActivity(SelectPhotoNEditActivity.class, intent).setup().get();
        return screen;
    }

    /**
     * Reads a private field of the screen by reflection and casts it to whatever type the caller
     * assigns.
     */
    @SuppressWarnings("unchecked")
    private <T> T view(String name) throws Exception {
        return (T) Host.field(screen, name);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idling 400 ms after a tap lets the preview animation and image loading finish before cells
     * are read.
     */
    private void tap(int position) throws Exception {
        GridView grid = view("gridView");
        PhotoPickerTest.tap(grid, position);
        idle(400);
    }

    /** The shown texts of each cell, newest first. */
    private String cells() throws Exception {
        GridView grid = view("gridView");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.append('[').append(Host.texts(PhotoPickerTest.cell(grid, i))).append(']');
        }
        return out.toString();
    }

    private String alert() {
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        String texts = Host.texts(Host.dialog().getWindow().getDecorView());
        // The alert is dismissed so it does not stay over the screen for later steps.
        Host.dialog().dismiss();
        return texts;
    }

    @Test
    public void gridPicksPreviewsAndPlays() throws Exception {
        open(1, 4, true);
        // With videos, the newest-first order is clip.mp4, img3, img2, img1; only the video shows
        // a duration.
        assertEquals("[00:05|][][][]", cells());
        tap(2);
        // Start index 1 makes the first pick show 2.
        assertEquals("[00:05|][][2|][]", cells());
        View preview = view("previewContainer");
        View rotate = view("rotateButton");
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        idle(500);
        // One press on rotate turns the preview by 90 degrees once its animation has run.
        assertEquals(90f, ((View) view("previewView")).getRotation(), 0.01f);

        tap(0);
        // Picking the video hides the image preview and plays it on loop in the video view; its
        // duration is shown.
        assertEquals("[3|00:05|][][2|][]", cells());
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals("00:05", ((TextView) view("durationText")).getText().toString());
        MediaPlayer player = (MediaPlayer) Host.field(view("videoView"), "player");
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        ((View) view("closeButton")).performClick();
        assertTrue(screen.isFinishing());
    }

    private static void touch(View view, int action, float... xy) {
        // Pointer count is half the coordinate list (an odd last value is ignored); pointer ids
        // run from 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event is sent straight to onTouchEvent, skipping dispatch, and the action is used as
        // given, so a two-pointer move can follow a plain ACTION_DOWN.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void cropFrameDragsAndPinchesTheImageKeepingItCovered() throws Exception {
        open(0, 10, false);
        tap(0);
        CropView crop = view("overlayView");
        View image = view("previewView");
        int left = (int) image.getTranslationX();
        // img3 is 640×480, so in the frame it is wider than the frame: moved left, with its right
        // edge past the frame.
        assertTrue(left < 0 && image.getWidth() + left > crop.frameRect.width());

        touch(crop, MotionEvent.ACTION_DOWN, 100, 100);
        touch(crop, MotionEvent.ACTION_MOVE, 60, 100);
        touch(crop, MotionEvent.ACTION_UP, 60, 100);
        idle(300);
        // A 40-pixel drag to the left moves the image by exactly 40.
        assertEquals(left - 40, (int) image.getTranslationX());

        // A drag that would uncover the frame does not move the image.
        touch(crop, MotionEvent.ACTION_DOWN, 100, 100);
        touch(crop, MotionEvent.ACTION_MOVE, 300, 100);
        touch(crop, MotionEvent.ACTION_UP, 300, 100);
        idle(300);
        // A drag of 200 to the right would uncover the frame's left edge, so it is dropped
        // entirely rather than partly applied.
        assertEquals(left - 40, (int) image.getTranslationX());

        // A two-finger gesture that starts outside the frame leaves nothing behind for the next.
        touch(crop, MotionEvent.ACTION_DOWN, crop.frameRect.right, 100);
        touch(crop, MotionEvent.ACTION_MOVE, crop.frameRect.right, 100, 300, 100);
        touch(crop, MotionEvent.ACTION_UP, crop.frameRect.right, 100);
        // After a gesture that begins on the frame's right edge, touchMode must be back to 0 so
        // the pinch below starts fresh.
        assertEquals(0, crop.touchMode);

        int width = image.getWidth();
        touch(crop, MotionEvent.ACTION_DOWN, 100, 100);
        touch(crop, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        touch(crop, MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
        touch(crop, MotionEvent.ACTION_UP, 100, 100);
        idle(300);
        // The pinch widens the finger gap from 100 to 150 pixels, so the width scales by 1.5,
        // within 2 pixels, and the image still covers the frame.
        assertEquals(width * 3 / 2, image.getWidth(), 2);
        Rect covered = new Rect((int) image.getTranslationX(), (int) image.getTranslationY(),
                (int) image.getTranslationX() + image.getWidth(), (int) image.getTranslationY() + image.getHeight());
        assertTrue(covered.contains(crop.frameRect));
    }

    @Test
    public void aCellRecycledForAVideoKeepsTheVideoFrame() throws Exception {
        open(0, 10, true);
        GridView grid = view("gridView");
        // A cell whose photo is still loading is handed on to the video.
        PhotoItemView cell = (PhotoItemView) grid.getAdapter().getView(1, null, grid);
        grid.getAdapter().getView(0, cell, grid);
        Host.settle();
        ImageView thumb = (ImageView) Host.field(cell, "thumbView");
        assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void limitSingleReplaceAndImagesOnly() throws Exception {
        open(2, 3, false);
        assertEquals("[][][]", cells());
        tap(0);
        tap(1);
        // Start index 2 counts toward the limit of 3: one pick shown as 3 fills it, so the second
        // tap brings the limit alert and leaves that cell blank.
        assertEquals(app.getString(R.string.alert_title) + "|" + String.format(app.getString(R.string.alert_rule_upload_max_selected), 3) + "|OK|", alert());
        assertEquals("[3|][][]", cells());

        open(0, 1, false);
        tap(0);
        tap(2);
        // With a limit of 1, tapping another cell moves the pick there.
        assertEquals("[][][1|]", cells());
    }

    @Test
    public void uncheckRenumbersAndPreviewsTheHighestLeft() throws Exception {
        open(1, 10, false);
        tap(2);
        tap(0);
        tap(1);
        // Taps on 2, 0 and 1 number 2, 3 and 4 from start index 1.
        assertEquals("[3|][4|][2|]", cells());
        tap(0);
        // Unpicking 3 moves 4 down to 3; the preview switches to the pick with the highest number
        // left.
        assertEquals("[][3|][2|]", cells());
        assertEquals(3, ((kr.co.velvelor.additional.photo.PhotoItem) Host.field(screen, "currentItem")).selectionOrder);
    }

    @Test
    public void videoRuleBounds() throws Exception {
        // The accepted video is one byte under 53,500,000 and lasts 15 s; one at exactly that
        // size, one of 16 s and one of 60 s are refused.
        media.addVideo("Clips", "size-ok.mp4", 53_499_999, 15000);
        media.addVideo("Clips", "size-over.mp4", 53_500_000, 5000);
        media.addVideo("Clips", "time-over.mp4", 1_000, 16000);
        media.addVideo("Clips", "minute.mp4", 1_000, 60000);
        open(0, 10, true);
        String refused = app.getString(R.string.alert_rule_upload_video_time);
        for (int position = 0; position < 3; position++) {
            tap(position);
            // Every refused video, including the one refused for size, shows the same rule text.
            assertTrue(alert().contains(refused));
        }
        tap(3);
        assertEquals("[01:00|][00:16|][00:05|][1|00:15|][00:05|][][][]", cells());
    }

    @Test
    public void sheetFoldsWithAnUpwardDragAndOpensWithADownwardOne() throws Exception {
        open(0, 10, false);
        GridView grid = view("gridView");
        // The grid's top margin is the sheet's position: open is the layout's margin, and folded
        // is the close button's height.
        int open = ((RelativeLayout.LayoutParams) grid.getLayoutParams()).topMargin;
        int folded = ((View) view("closeButton")).getHeight();
        drag(grid, -10, -20, -30);
        assertEquals(folded, ((RelativeLayout.LayoutParams) grid.getLayoutParams()).topMargin);
        drag(grid, -30, -20, -10);
        assertEquals(open, ((RelativeLayout.LayoutParams) grid.getLayoutParams()).topMargin);
    }

    private void drag(View grid, float... ys) {
        // DOWN at y 50, then one MOVE whose earlier points are batched as history, then UP at the
        // last point, so direction is read within a single move.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        grid.dispatchTouchEvent(down);
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, ys[0], 0);
        for (int i = 1; i < ys.length; i++) {
            move.addBatch(10 + i * 10, 50, ys[i], 1, 1, 0);
        }
        grid.dispatchTouchEvent(move);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
        idle(500);
    }

    @Test
    public void uploadSendsCroppedImagesAndVideosAndReturnsTheAnswer() throws Exception {
        backend = Host.backend("1.0.8");
        open(0, 5, true);
        ((View) view("confirmButton")).performClick();
        // Confirming with nothing picked only shows the not-selected alert.
        assertTrue(alert().contains(app.getString(R.string.alert_rule_upload_not_selected)));

        tap(1);
        tap(0);
        ((View) view("confirmButton")).performClick();
        Host.waitUntil(screen::isFinishing);
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Picks are img3 then clip.mp4. The answer lists them in that order, gives the video its
        // size and duration, and then lists the video's thumbnail.
        JSONArray answer = new JSONArray(shadow.getResultIntent().getStringExtra("Result_upload_files"));
        assertEquals(3, answer.length());
        assertEquals("img3.jpg", answer.getJSONObject(0).getString("name"));
        assertEquals("clip.mp4", answer.getJSONObject(1).getString("name"));
        assertEquals(2_000_000, answer.getJSONObject(1).getLong("size"));
        assertEquals("00:05", answer.getJSONObject(1).getString("time"));
        assertEquals("clip.mp4.thumbnail.jpg", answer.getJSONObject(2).getString("name"));
        File stored = new File(app.getCacheDir().getParentFile(), "backend/img3.jpg");
        assertTrue(stored.length() > 0);
        // Files written to the cache for the upload are removed afterwards, so the cache is empty.
        assertEquals(0, app.getCacheDir().listFiles().length);

        // A failed upload is no answer.
        backend.stop();
        backend = null;
        open(0, 5, true);
        tap(1);
        ((View) view("confirmButton")).performClick();
        Host.waitUntil(screen::isFinishing);
        // With the backend stopped, the screen still finishes, but with RESULT_CANCELED and no
        // answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void cameraReturnIsScannedAndChecked() throws Exception {
        // Kept picks and camera files both count on from the caller's start index.
        open(2, 6, false);
        tap(1);
        ((View) view("cameraButton")).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The camera button asks only for the camera permission; a granted result (0) under
        // request code 2 starts the camera.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { 0 });
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera screen numbers from 3: start index 2 plus one pick. It gets the same limit of
        // 6.
        assertEquals(3, camera.intent.getIntExtra("startSelectIndex", -1));
        assertEquals(6, camera.intent.getIntExtra("maximumSelectCount", -1));

        ArrayList<String> taken = new ArrayList<>();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoBox");
        album.mkdirs();
        for (String name : new String[] { "velvelor_1.jpg", "velvelor_2.jpg" }) {
            File file = new File(album, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            taken.add(file.getPath());
        }
        // Two files returned by path are scanned into the grid, making five cells.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("file_list", taken));
        Host.waitUntil(() -> {
            try {
                return ((GridView) view("gridView")).getAdapter().getCount() == 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        idle(400);
        // The new files come first and are picked as 4 and 5 after the kept pick 3; the preview
        // shows the last file taken.
        assertEquals("[5|][4|][][3|][]", cells());
        assertEquals(taken.get(1), ((kr.co.velvelor.additional.photo.PhotoItem) Host.field(screen, "currentItem")).path);

        tap(2);
        tap(4);
        // The pick shown as 6 reaches the limit, so the tap on 4 changes nothing.
        assertEquals("[5|][4|][6|][3|][]", cells());
        // Starts left over from earlier steps are drained, so the null check below sees only what
        // the last button press started.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // only the start that is checked below counts
        }
        ((View) view("cameraButton")).performClick();
        assertTrue(alert().contains(String.format(app.getString(R.string.alert_rule_upload_max_selected), 6)));
        // At the limit the camera button only alerts and starts no camera screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }
}
