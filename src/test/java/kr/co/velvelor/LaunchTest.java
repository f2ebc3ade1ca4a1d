/*
 * Covers the start-up path: app creation, StartActivity's version check against a BackendServer,
 * the Play services check, push registration and deep links. launch starts the app, runs a backend
 * reporting the given version, optionally installs the Play services package and builds
 * StartActivity with the given intent. Each case is then read either as the next started activity,
 * expected to be HybridMainActivity with a SCHEME_RETURN_URL extra, or as a dialog whose OK opens
 * a market link. stopBackend runs after each test and also clears VelveLorApp.senderId, a static
 * that some tests set.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.net.NetworkDispatcher;
import app.util.AppUtils;
import app.util.DeviceInfo;
import kr.co.velvelor.host.BackendServer;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.util.HttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class LaunchTest {

    private BackendServer backend;
    private VelveLorApp app;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
        // senderId is static, so without this it would keep the value a test set.
        VelveLorApp.senderId = "";
    }

    private StartActivity launch(String serverVersion, boolean playServices, Intent intent) throws Exception {
        // startApp comes first because it sets the device id before the app is fetched.
        app = Host.startApp();
        backend = Host.backend(serverVersion);
        if (playServices) {
            Host.installPackage("com.google.android.gms");
        }
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent);
        return controller.setup().get();
    }

    private Intent waitForStarted() {
        // peek leaves the intent queued, so the following get returns that same intent.
        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensMain(Activity activity, String returnUrl) {
        Intent main = waitForStarted();
        assertEquals(HybridMainActivity.class.getName(), main.getComponent().getClassName());
        // An empty string, not null, is expected when no page was handed on.
        assertEquals(returnUrl, main.getStringExtra("SCHEME_RETURN_URL"));
        assertTrue(activity.isFinishing());
    }

    private void assertDialogOpensStore(Activity activity, String message, String storeUri) {
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        View root = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(root), Host.texts(root).contains(message));
        assertTrue(Host.click(root, "OK"));
        // The activity the OK button started carries the store URI as its data.
        assertEquals(Uri.parse(storeUri), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStartSetsUpPrefsDeviceIdQueueAndLanguage() {
        app = Host.startApp();
        String id = DeviceInfo.getUniqueId();
        // Expected to be 36 characters, the length of a hyphenated UUID string.
        assertEquals(36, id.length());
        assertEquals(id, AppUtils.getPref("UniqueID"));
        assertTrue(new File(app.getCacheDir(), "VelveLor").isDirectory());
        long dispatchers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
        // At least four live NetworkDispatcher threads are expected after the app starts.
        assertTrue("dispatchers: " + dispatchers, dispatchers >= 4);
        // With no saved language the English text is used.
        assertEquals("Notice", app.getLocalizedString(R.string.alert_title));

        // The next start keeps the id and takes the saved language, on a preview release too.
        AppUtils.putPref("ko", "lang");
        // A non-numeric release string must not break onCreate.
        ShadowBuild.setVersionRelease("VanillaIceCream");
        // A second onCreate in the same process plays the next app start.
        app.onCreate();
        assertEquals(id, DeviceInfo.getUniqueId());
        // The saved ko language gives the Korean alert title.
        assertEquals("알림", app.getLocalizedString(R.string.alert_title));
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOpensTheStore() throws Exception {
        StartActivity activity = launch("1.1.0", true, null);
        assertDialogOpensStore(activity, app.getString(R.string.need_update), "market://details?id=kr.co.velvelor");
    }

    @Test
    public void versionRule() throws Exception {
        // A higher first or second number shows the update dialog; the backend is stopped each
        // round so the next launch can take port 18089 again.
        for (String version : new String[] { "2.0.0", "1.1.0" }) {
            launch(version, true, null);
            Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
            backend.stop();
            Host.dialog().dismiss();
        }
        // 1.0.9, older versions and the unparsable x.y all open the main screen, with no return
        // URL.
        for (String version : new String[] { "1.0.9", "1.0.7", "0.9.9", "x.y" }) {
            StartActivity activity = launch(version, true, null);
            assertOpensMain(activity, "");
            backend.stop();
        }
        // Already stopped in the loop; clearing it keeps stopBackend from stopping it a second
        // time.
        backend = null;
    }

    @Test
    public void aRequestGoesToTheAddressItWasMadeFor() throws Exception {
        app = Host.startApp();
        backend = Host.backend("1.0.8");
        AtomicReference<String> answer = new AtomicReference<>();
        HttpClient.getInstance("http://localhost:18089/app/version.do").get((code, body) -> answer.set(code + " " + body));
        // A client for another address is made while the first request is pending; the answer must
        // still come from version.do.
        HttpClient.getInstance("http://localhost:18089/app/none.do");
        Host.waitUntil(() -> answer.get() != null);
        // The callback result is the status code, a space and the body.
        assertEquals("200 {\"version\":\"1.0.8\"}", answer.get());
    }

    @Test
    public void missingPlayServicesShowsErrorThatOpensTheirStorePage() throws Exception {
        StartActivity activity = launch("1.0.8", false, null);
        assertDialogOpensStore(activity, app.getString(R.string.google_playservice_error), "market://details?id=com.google.android.gms");
    }

    @Test
    public void registersForPushStoresTheIdAndOpensMain() throws Exception {
        // With a sender id set, the launch is expected to register for push.
        VelveLorApp.senderId = "871234567890";
        StartActivity activity = launch("1.0.8", true, null);
        assertOpensMain(activity, "");
        String regId = AppUtils.getPref("GCMPushKey");
        assertEquals(36, regId.length());
        // The registration id and the app version code are kept in preferences named
        // StartActivity.
        SharedPreferences prefs = app.getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        assertEquals(regId, prefs.getString("registration_id", null));
        assertEquals(ScreenHelper.getVersionCode(app), prefs.getInt("appVersion", 0));
    }

    @Test
    public void storedIdIsReusedOnlyForTheSameAppVersion() throws Exception {
        app = Host.startApp();
        SharedPreferences prefs = app.getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        // commit writes synchronously, so the launch below reads these values.
        prefs.edit().putString("registration_id", "kept-id").putInt("appVersion", ScreenHelper.getVersionCode(app)).commit();
        StartActivity activity = launch("1.0.8", true, null);
        assertOpensMain(activity, "");
        // Same version code: the stored id is reused.
        assertEquals("kept-id", AppUtils.getPref("GCMPushKey"));
        backend.stop();

        // One version code lower makes the stored id stale, so a new one is registered and saved
        // over it.
        prefs.edit().putInt("appVersion", ScreenHelper.getVersionCode(app) - 1).commit();
        VelveLorApp.senderId = "871234567890";
        activity = launch("1.0.8", true, null);
        assertOpensMain(activity, "");
        assertNotEquals("kept-id", AppUtils.getPref("GCMPushKey"));
        assertEquals(AppUtils.getPref("GCMPushKey"), prefs.getString("registration_id", null));
    }

    @Test
    public void deepLinkHandsThePageOnAndDevSwitchesServer() throws Exception {
        String page = "http://localhost:18089/app/look/look.do?ref=developer";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("velvelor://open?page=" + page));
        assertOpensMain(launch("1.0.8", true, link), page);
        // The page's host and port become the server URL.
        assertEquals("http://localhost:18089/", app.getServerUrl());
        backend.stop();

        link = new Intent(Intent.ACTION_VIEW, Uri.parse("velvelor://open?page=dev"));
        assertOpensMain(launch("1.0.8", true, link), "");
        // page=dev shows a toast, moves the server to port 18090 and hands no page on.
        assertEquals("Connecting.... dev ", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:18090/", app.getServerUrl());
    }
}
