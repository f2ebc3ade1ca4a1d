package kr.co.velvelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.android.internal.os.BackgroundThread;

import kr.co.velvelor.host.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host's part of a test (what a device has and Robolectric lacks), and waiting on the app. */
final class Host {

    private Host() {
    }

    /** Before the app is created: the device's id. Then the app starts, as a device starts it. */
    static VelveLorApp startApp() {
        Settings.Secure.putString(null, "android_id", "5f2b8c1d9e3a7046");
        return (VelveLorApp) RuntimeEnvironment.getApplication();
    }

    static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static BackendServer backend(String version) throws IOException {
        return new BackendServer(18089, version, new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "backend"));
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the media scan and the thumbnail loads finish and land, so none runs on into the next test. */
    static void settle() {
        shadowOf(BackgroundThread.getHandler().getLooper()).idle();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A private field of the app's object, as the screen holds it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the page's interface that the app registered on a web view, as the page does. */
    static void bridge(WebView web, String method, String... args) throws ReflectiveOperationException {
        Object bridge = shadowOf(web).getJavascriptInterface("nativeHybrid");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown texts of a view tree, joined by '|'. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The shown view whose text is the given one. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean click(View view, String text) {
        return find(view, text).performClick();
    }
}
