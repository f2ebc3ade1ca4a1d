package kr.co.velvelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script a web view is asked to evaluate, where ShadowWebView keeps the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {

    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The device's WebView reads a file chooser's result from the returned intent. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null;
        }
    }

    /** The reply script sent to the page for that callback id, once it comes. */
    static String reply(String callbackId) {
        String prefix = "oHybridNative.nativeCallback(\"" + callbackId + "\",";
        Host.waitUntil(() -> scripts.stream().anyMatch(s -> s.startsWith(prefix)));
        return scripts.stream().filter(s -> s.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }
}
