/*
 * Runs the app in Robolectric from its launch intent through each screen it opens in turn, after
 * the host setup: a secure android id, a Play services package entry and a BackendServer on port
 * 18089 reporting version 1.0.8. run alternates show and waitForNextScreen until a screen starts
 * nothing within five seconds. show builds the activity, prints its name, prints the URL its web
 * view last loaded when it is a MainWebActivity, and saves a PNG of its window. The backend is
 * stopped in a finally, so it also stops when a screen throws.
 */
package kr.co.velvelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.velvelor.host.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start: runs the app in Robolectric from its launcher, as a device would. It does only the
 * host's part (a device id, Play services on the device, the backend stand-in running), then
 * follows each screen the app opens, printing it with the URL its web view loads and writing a
 * screenshot under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Set before getApplication, which under lazy loading is the call that creates the app.
        Settings.Secure.putString(null, "android_id", "5f2b8c1d9e3a7046");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Only the package name is registered, which is enough for the app to see the package as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        BackendServer backend = new BackendServer(18089, "1.0.8", new File("target/start/backend"));
        try {
            // The launcher intent; each later pass follows the intent the previous screen started.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (next != null) {
                Activity screen = show(next);
                next = waitForNextScreen(app, screen);
            }
        } finally {
            backend.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        // Only the class name is taken from the component; the intent itself is handed to the
        // activity, so its extras and data reach it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the screen posted to the main thread, so it has loaded and laid out before it
        // is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + type.getSimpleName());
        if (screen instanceof MainWebActivity) {
            System.out.println("web view loads: " + shadowOf(((MainWebActivity) screen).webView).getLastLoadedUrl());
        }
        View root = screen.getWindow().getDecorView();
        // The decor view has a size only once setup has made it visible; createBitmap throws on a
        // zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start/" + type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
        return screen;
    }

    /** The next screen the app starts, or null once it settles on this one. */
    private static Intent waitForNextScreen(Application app, Activity screen) throws InterruptedException {
        // Five seconds per screen; a screen that starts nothing within them ends the walk.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // A started intent with no component, such as one sent to another app, is consumed
            // here and skipped, and the wait goes on.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        System.out.println("settled on: " + screen.getClass().getSimpleName());
        return null;
    }
}
