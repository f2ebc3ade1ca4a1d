/*
 * Drives the web screen's nativeHybrid bridge with Photo commands and checks what each starts and
 * what it answers to the page. A call is a JSON array of entries of callback id, service, action
 * and arguments. exec sends one, waits until the screen holds one more activity-result handler,
 * and returns the started-for-result intent. The test then plays the started screen by handing a
 * result back with receiveResult. The ScriptLog shadow records scripts the web view evaluates, and
 * reply gives a callback's answer as code, comma, payload and a closing parenthesis.
 * MediaStoreProvider supplies the images for the picker.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;

import app.util.AppUtils;
import kr.co.velvelor.additional.photo.BFSelectPhotoGridBucketActivity;
import kr.co.velvelor.host.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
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
@Config(shadows = ScriptLog.class)
public class PhotoBridgeTest {

    private VelveLorApp app;
    private MediaStoreProvider media;
    private HybridMainActivity web;

    @Before
    public void openWebScreen() {
        // The recorded scripts are static, so they are cleared before each test.
        ScriptLog.scripts.clear();
        app = Host.startApp();
        media = MediaStoreProvider.register();
        web = Robolectric.buildActivity(HybridMainActivity.class).setup().get();
    }

    /** Runs a bridge call that starts a screen for its result. */
    private ShadowActivity.IntentForResult exec(String json) throws Exception {
        // The handler count before the call lets the wait tell when this call's handler has been
        // added.
        int waiting = web.activityResultHandlers.size();
        Host.bridge(web.webView, "exec", json);
        Host.waitUntil(() -> web.activityResultHandlers.size() > waiting);
        // Null when nothing was started, as when no app can take the capture intent.
        return shadowOf(web).getNextStartedActivityForResult();
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void cameraSendsThePictureAsBase64() throws Exception {
        // With this package installed, the capture intent is expected to name it.
        Host.installPackage("com.google.android.GoogleCamera");
        ShadowActivity.IntentForResult camera = exec("[[\"k1\",\"Photo\",\"Camera\",[]]]");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("com.google.android.GoogleCamera", camera.intent.getPackage());
        // The system hands the camera app the file as a media uri; the app writes through it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Writes a 320x240 JPEG through the output URI, as the camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The written bytes end up in CameraTemp.jpg in the documents directory.
        assertTrue(new File(AppUtils.getDocumentsDir(), "CameraTemp.jpg").length() > 0);
        // A camera app given an output file may answer with no intent.
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String reply = ScriptLog.reply("k1");
        // Dropping the leading code and comma and the trailing parenthesis leaves the JSON array.
        JSONArray photos = new JSONArray(reply.substring(2, reply.length() - 1));
        assertEquals(1, photos.length());
        // The picture keeps its 320-pixel width through the base64 answer.
        assertEquals(320, decode(photos.getString(0)).getWidth());
    }

    @Test
    public void cameraFallsBackToAnyCameraApp() throws Exception {
        // With no camera package and no activity for the capture action, a handler is still added
        // but nothing is started.
        assertNull(exec("[[\"k2\",\"Photo\",\"Camera\",[]]]"));

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The default category is needed for an implicit intent to resolve to this activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Intent intent = exec("[[\"k3\",\"Photo\",\"Camera\",[]]]").intent;
        // Without the preferred package the intent names none, so any matching camera app may
        // answer.
        assertNull(intent.getPackage());
        assertTrue(intent.hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void pickupThreeSendsImagesAndThumbnailsFromThePicker() throws Exception {
        File trip1 = media.addImage("Trip", "trip1.jpg", 400, 300, 0xFFE53935);
        media.addImage("Trip", "trip2.jpg", 600, 300, 0xFF43A047);
        // Lets the picker read and write the media it lists.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = exec("[[\"t1\",\"Photo\",\"PickupThree\",[]]]");
        assertEquals(BFSelectPhotoGridBucketActivity.class.getName(), pick.intent.getComponent().getClassName());
        // PickupThree opens the grid picker limited to three.
        assertEquals(3, pick.intent.getIntExtra("maximumSelectCount", 0));

        BFSelectPhotoGridBucketActivity picker = Robolectric.buildActivity(BFSelectPhotoGridBucketActivity.class, pick.intent).setup().get();
        PhotoPickerTest.tap(PhotoPickerTest.grid(picker), 1);
        PhotoPickerTest.tap(PhotoPickerTest.grid(picker), 2);
        // Cells 1 and 2 are tapped, then cell 1 again.
        PhotoPickerTest.tap(PhotoPickerTest.grid(picker), 1);
        Host.click(picker.findViewById(R.id.screenLayout), app.getString(R.string.common_confirm));
        // The picker's own result code and intent go back to the web screen.
        shadowOf(web).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String reply = ScriptLog.reply("t1");
        assertTrue(reply, reply.startsWith("1,{"));
        JSONObject photos = new JSONObject(reply.substring(2, reply.length() - 1));
        JSONArray images = photos.getJSONArray("images");
        JSONArray thumbnails = photos.getJSONArray("thumbnails");
        assertEquals(2, images.length());
        assertEquals(2, thumbnails.length());
        int width0 = decode(images.getString(0)).getWidth();
        int width1 = decode(images.getString(1)).getWidth();
        // Only the sum 400 + 600 is checked, so the order of the two images is not fixed.
        assertEquals(1000, width0 + width1);
        assertTrue(decode(thumbnails.getString(0)).getWidth() > 0);

        pick = exec("[[\"t2\",\"Photo\",\"PickupThree\",[]]]");
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("ImageFileCount", 0));
        // A count of zero answers with code 0 and an empty array.
        assertEquals("0,[])", ScriptLog.reply("t2"));

        // A turned photo whose thumbnail is gone is still answered, with an empty thumbnail.
        pick = exec("[[\"t3\",\"Photo\",\"PickupThree\",[]]]");
        // Each photo's extras are numbered from 0 to ImageFileCount - 1.
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("ImageFileCount", 1)
                .putExtra("ImageFilePath0", trip1.getPath()).putExtra("ImageFileId0", 999L).putExtra("ImageOrientation0", 90));
        reply = ScriptLog.reply("t3");
        // The thumbnails array holds one empty string rather than dropping the entry.
        assertEquals("[\"\"]", new JSONObject(reply.substring(2, reply.length() - 1)).getJSONArray("thumbnails").toString());
    }

    @Test
    public void pickupPhotoAndMultiPassTheUploadAnswer() throws Exception {
        // The arguments 2 and 5 become the start index and the maximum; PickupPhoto opens without
        // video.
        ShadowActivity.IntentForResult pick = exec("[[\"u1\",\"Photo\",\"PickupPhoto\",[2,5]]]");
        assertEquals(SelectPhotoNEditActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(2, pick.intent.getIntExtra("startSelectIndex", 0));
        assertEquals(5, pick.intent.getIntExtra("maximumSelectCount", 0));
        assertFalse(pick.intent.getBooleanExtra("withVideo", true));
        String answer = "[{\"name\":\"a.jpg\",\"size\":120}]";
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("Result_upload_files", answer));
        // The upload answer is passed through unchanged after code 1.
        assertEquals("1," + answer + ")", ScriptLog.reply("u1"));

        // A closed screen claims its code without a reply, so the next call hears its own answer.
        int handlers = web.activityResultHandlers.size();
        pick = exec("[[\"u3\",\"Photo\",\"PickupPhoto\",[0,5]]]");
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // The cancel removes the handler exec added.
        assertEquals(handlers, web.activityResultHandlers.size());
        pick = exec("[[\"u4\",\"Photo\",\"PickupPhoto\",[0,5]]]");
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("Result_upload_files", answer));
        assertEquals("1," + answer + ")", ScriptLog.reply("u4"));
        // No recorded script mentions u3, so the cancel sent nothing.
        assertFalse(ScriptLog.scripts.stream().anyMatch(s -> s.contains("\"u3\"")));

        pick = exec("[[\"u2\",\"Photo\",\"PickupMulti\",[0,3]]]");
        // PickupMulti opens the same screen with video allowed.
        assertTrue(pick.intent.getBooleanExtra("withVideo", false));
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("Result_upload_files", ""));
        // An empty upload list answers with code 0 and an empty array.
        assertEquals("0,[])", ScriptLog.reply("u2"));
    }
}
