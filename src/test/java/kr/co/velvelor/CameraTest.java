/*
 * Exercises CameraActivity in Robolectric: opening it with a start index and a maximum count,
 * taking pictures that appear as thumbnails in the llPicgroup strip, removing one, and confirming
 * or cancelling through the dialogs it shows. Each test starts the app, registers the
 * MediaStoreProvider and builds the web screen before the camera screen. shoot returns a picture's
 * file path from the tag of the thumbnail it adds, and the checks use those paths to see which
 * files still exist and which list is returned.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.velvelor.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    private VelveLorApp app;
    private CameraActivity camera;

    @Before
    public void device() {
        app = Host.startApp();
        MediaStoreProvider.register();
        // The camera screen is reached from the web screen, which sets up ScreenHelper.
        Robolectric.buildActivity(HybridMainActivity.class).setup();
    }

    /**
     * start counts pictures as already taken and max is the limit; both go in as intent extras.
     */
    private CameraActivity open(int start, int max) {
        Intent intent = new Intent(app, CameraActivity.class).putExtra("startSelectIndex", start).putExtra("maximumSelectCount", max);
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Returns only once the preview view has a parent, so the shots below find the screen
        // built.
        Host.waitUntil(() -> camera.findViewById(R.id.preview).getParent() != null);
        return camera;
    }

    private ViewGroup strip() {
        return camera.findViewById(R.id.llPicgroup);
    }

    private String shoot() throws InterruptedException {
        int before = strip().getChildCount();
        // Keeps two quick shots from falling in the same millisecond.
        Thread.sleep(2);
        camera.findViewById(R.id.btnTakePic).performClick();
        Host.waitUntil(() -> strip().getChildCount() > before);
        // The new thumbnail is the child at the old count, i.e. appended at the end.
        return (String) strip().getChildAt(before).getTag();
    }

    private void answerDialog(String button) {
        // Waits for the latest dialog to show, then clicks the shown view with that text; the
        // assertion fails when the click runs no listener.
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        assertTrue(Host.click(Host.dialog().getWindow().getDecorView(), button));
    }

    @Test
    public void takesRemovesAndReturnsPictures() throws Exception {
        open(1, 3);
        // The preview's surface texture must exist before the first shot.
        assertTrue(((android.view.TextureView) camera.findViewById(R.id.preview)).getSurfaceTexture() != null);
        String first = shoot();
        String second = shoot();
        assertTrue(first.matches(".*/Pictures/PhotoBox/velvelor_\\d+\\.jpg"));
        // A saved picture is expected to be 360 pixels wide.
        assertEquals(360, BitmapFactory.decodeFile(second).getWidth());

        // Start index 1 plus two pictures reach the maximum of 3.
        camera.findViewById(R.id.btnTakePic).performClick();
        // Start index 1 plus two shots is 3, the maximum, so this click shows a dialog instead of
        // shooting and the strip stays at two.
        answerDialog("OK");
        assertEquals(2, strip().getChildCount());

        // Removing a thumbnail deletes exactly its file and frees a place.
        strip().getChildAt(0).findViewById(R.id.imgClose).performClick();
        // Removing the first thumbnail deletes the first file only.
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
        // After the removal 1 + 1 = 2 is below 3, so this shot succeeds.
        String third = shoot();

        camera.findViewById(R.id.btnConfirm).performClick();
        answerDialog("OK");
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Only the surviving pictures, in strip order, are returned under file_list.
        assertEquals(Arrays.asList(second, third), shadowOf(camera).getResultIntent().getStringArrayListExtra("file_list"));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void switchesLensAndCancelDeletesThePictures() throws Exception {
        open(0, 10);
        String back = shoot();
        camera.findViewById(R.id.btnChangeCamera).performClick();
        String front = shoot();
        Bitmap backPicture = BitmapFactory.decodeFile(back);
        Bitmap frontPicture = BitmapFactory.decodeFile(front);
        // The front lens is expected to give a pixel at (10, 10) more than 40 bluer than the back
        // lens, which tells the two lenses apart.
        assertTrue(Color.blue(frontPicture.getPixel(10, 10)) > Color.blue(backPicture.getPixel(10, 10)) + 40);

        // Answering cancel keeps the screen and the pictures.
        camera.onBackPressed();
        // Cancel in the back-press dialog keeps the screen open and the pictures on disk.
        answerDialog(app.getString(R.string.common_cancel));
        assertFalse(camera.isFinishing());
        camera.findViewById(R.id.btnCancel).performClick();
        // OK in the cancel dialog discards: result cancelled and both files deleted.
        answerDialog("OK");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertFalse(new File(back).exists());
        assertFalse(new File(front).exists());
        assertTrue(camera.isFinishing());
    }
}
