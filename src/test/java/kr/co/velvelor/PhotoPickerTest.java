/*
 * Tests the photo picker screen. Before each test the app is started and a fake media store is
 * registered holding two images in a "Trip" folder and one in a "Home" folder. The web screen is
 * then built so the picker has what it needs. Each test opens the picker through open with a
 * selection limit and a start index, then drives its grid through grid, cell and tap. It compares
 * cells() strings, where each bracket holds one cell's visible texts joined by '|' and the first
 * cell is the camera tile. Results are read back from ShadowActivity's result code and intent.
 * SelectEditTest reuses the static helpers.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import app.util.AppUtils;
import kr.co.velvelor.additional.photo.BFSelectPhotoGridBucketActivity;
import kr.co.velvelor.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics make bitmaps real, so pictures can be compressed, decoded and checked for what a
 * tile shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {

    private VelveLorApp app;
    private MediaStoreProvider media;
    private File trip1;
    private File trip2;
    /**
     * Each call to open replaces picker and controller, so a test that opens twice works only on
     * the newest screen.
     */
    private BFSelectPhotoGridBucketActivity picker;
    private ActivityController<BFSelectPhotoGridBucketActivity> controller;

    @Before
    public void device() throws Exception {
        app = Host.startApp();
        media = MediaStoreProvider.register();
        // trip1 and trip2 are kept because the result intent must carry their absolute paths.
        trip1 = media.addImage("Trip", "trip1.jpg", 400, 300, 0xFFE53935);
        trip2 = media.addImage("Trip", "trip2.jpg", 400, 300, 0xFF43A047);
        media.addImage("Home", "home1.jpg", 300, 400, 0xFF1E88E5);
        // The picker is opened from the web screen, which sets up ScreenHelper.
        Robolectric.buildActivity(HybridMainActivity.class).setup();
    }

    @After
    public void settle() {
        Host.settle();
    }

    /**
     * When storageGranted is false, nothing is granted, so the picker has to ask for storage
     * (request code 1 in the refusal test).
     */
    private BFSelectPhotoGridBucketActivity open(int max, int startIndex, boolean storageGranted) {
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The start index shifts numbering: with startIndex 2, the first pick shows 3 and the
        // second shows 4.
        Intent intent = new Intent().putExtra("maximumSelectCount", max).putExtra("startSelectIndex", startIndex);
        // setup runs create, start and resume, so the grid is filled before the test reads it.
        controller = Robolectric.buildActivity(BFSelectPhotoGridBucketActivity.class, intent).setup();
        picker = controller.get();
        return picker;
    }

    /**
     * The grid is found as the first direct GridView child of screenLayout, not by id; returns
     * null if there is none.
     */
    static GridView grid(Activity activity) {
        ViewGroup screen = activity.findViewById(R.id.screenLayout);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof GridView) {
                return (GridView) screen.getChildAt(i);
            }
        }
        return null;
    }

    static View cell(GridView grid, int position) {
        // Idling the main looper for 50 ms lets pending adapter changes and layout land before a
        // child is read. The position is turned into a child index, so a cell scrolled out of view
        // comes back as null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static void tap(GridView grid, int position) {
        // Going through performItemClick reaches the grid's item-click listener the same way a
        // real tap does, with the id set equal to the position.
        grid.performItemClick(cell(grid, position), position, position);
    }

    /** The shown texts of each cell, camera tile first. */
    private String cells() {
        // The grid is fetched again on each call, because its adapter count changes between the
        // folder list and a folder's photos.
        GridView grid = grid(picker);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.append('[').append(Host.texts(cell(grid, i))).append(']');
        }
        return out.toString();
    }

    @Test
    public void foldersThenPhotosReturnPicksInTapOrder() {
        open(3, 2, true);
        // The folder list shows the camera tile, then Home with 1 picture, then Trip with 2.
        assertEquals("[][Home|1|][Trip|2|]", cells());
        View confirm = Host.find(picker.findViewById(R.id.screenLayout), app.getString(R.string.common_confirm));
        // Before a folder is opened there is nothing to return.
        confirm.performClick();
        // Confirming before any folder is open must not finish the screen.
        assertFalse(picker.isFinishing());
        tap(grid(picker), 2);
        // Position 2 opened Trip, so the count is the camera tile plus its two photos.
        assertEquals(3, grid(picker).getAdapter().getCount());
        tap(grid(picker), 2);
        tap(grid(picker), 1);
        // Trip lists trip2 at 1 and trip1 at 2, so tapping 2 then 1 numbers them 3 and 4 from
        // start index 2.
        assertEquals("[][4|][3|]", cells());

        confirm.performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Paths are indexed from 0 in tap order, so trip1, picked first, is ImageFilePath0.
        assertEquals(2, result.getIntExtra("ImageFileCount", 0));
        assertEquals(trip1.getAbsolutePath(), result.getStringExtra("ImageFilePath0"));
        assertEquals(trip2.getAbsolutePath(), result.getStringExtra("ImageFilePath1"));
        assertTrue(result.getLongExtra("ImageFileId0", 0) > 0);
        assertEquals(0, result.getIntExtra("ImageOrientation1", -1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void limitRenumberingSingleReplaceAndBack() throws Exception {
        // With a third Trip image, the folder list below shows Trip at position 1 and Home at 2.
        media.addImage("Trip", "trip3.jpg", 400, 300, 0xFFFDD835);
        open(2, 0, true);
        // With a limit of 2: tap 1 opens Trip, the next tap on 1 picks, the tap on 1 after that
        // unpicks, 2 picks as 1, and 3 picks as 2; the tap on 4 over the limit leaves it blank.
        tap(grid(picker), 1);
        tap(grid(picker), 1);
        tap(grid(picker), 2);
        tap(grid(picker), 3);
        assertEquals("[][1|][2|][]", cells());
        // Unpicking the first pick renumbers the remaining one from 2 down to 1.
        tap(grid(picker), 1);
        assertEquals("[][][1|][]", cells());

        // With a limit of 1, a second pick replaces the first instead of being refused.
        open(1, 0, true);
        tap(grid(picker), 1);
        tap(grid(picker), 2);
        tap(grid(picker), 1);
        assertEquals("[][1|][][]", cells());

        // The first back press leaves the photos and returns to the folder list; only the second
        // finishes the screen.
        picker.onBackPressed();
        assertEquals("[][Trip|3|][Home|1|]", cells());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void storageRefusalClosesAndCameraRefusalOnlyTells() {
        open(3, 0, false);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Two results are given because storage asks for read and write together; denying both
        // must bring up the alert.
        picker.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        View root = Host.dialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.alert_cannnot_access_externalstorage) + "|" + app.getString(R.string.common_confirm) + "|", Host.texts(root));
        Host.click(root, app.getString(R.string.common_confirm));
        // Confirming the storage alert closes the picker, since it cannot work without storage.
        assertTrue(picker.isFinishing());

        open(3, 0, true);
        // The camera tile asks for the camera with request code 2; denying it only shows an alert
        // and keeps the picker open.
        tap(grid(picker), 0);
        request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        picker.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).startsWith(app.getString(R.string.alert_cannnot_access_camera)));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void recycledTilesShowTheCameraAlone() throws Exception {
        open(3, 0, true);
        // Tiles whose picture is still loading are handed on to the camera tile.
        GridView grid = grid(picker);
        // getView is called directly, and the tile for position 1 is passed back as the
        // convertView for the camera tile at 0. Once loading settles, the picture meant for
        // position 1 must not show on the recycled tile. The same check is then done on a photo
        // tile after tap 2 opens Trip.
        View folder = grid.getAdapter().getView(1, null, grid);
        grid.getAdapter().getView(0, folder, grid);
        tap(grid, 2);
        View photo = grid.getAdapter().getView(1, null, grid);
        grid.getAdapter().getView(0, photo, grid);
        Host.settle();
        assertNull(picture(folder));
        assertNull(picture(photo));
    }

    private static Bitmap picture(View tile) throws ReflectiveOperationException {
        // Reads the tile's private imageView by reflection; a tile with no drawable gives null.
        Drawable shown = ((ImageView) Host.field(tile, "imageView")).getDrawable();
        return shown == null ? null : ((BitmapDrawable) shown).getBitmap();
    }

    @Test
    public void cameraTileSavesTheNewPhotoAndReloads() throws Exception {
        // An installed camera package gives the picker's capture intent a target it can name.
        Host.installPackage("com.google.android.GoogleCamera");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open(3, 0, true);
        tap(grid(picker), 0);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.google.android.GoogleCamera", camera.getPackage());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri comes from the app's own provider authority, so the camera app writes
        // into the app's file.
        assertEquals("kr.co.velvelor.cameraProvider", output.getAuthority());

        // The camera app writes its picture through the uri it was given.
        File taken = new File(AppUtils.getDocumentsDir(), "CameraTemp.jpg");
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(taken.length() > 0);
        // The screen was made anew while the camera app was in front.
        controller.recreate();
        picker = controller.get();
        // Request code 300 with an empty intent: the picture arrives through the output file, not
        // the result data.
        shadowOf(picker).callOnActivityResult(300, Activity.RESULT_OK, new Intent());

        // The captured file is copied into Pictures/VelveLor as exactly one decodable image.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VelveLor").listFiles();
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        // Reloading is awaited; the new VelveLor folder is listed first, ahead of Home and Trip.
        Host.waitUntil(() -> cells().contains("VelveLor|1|"));
        assertEquals("[][VelveLor|1|][Home|1|][Trip|2|]", cells());
    }
}
