/*
 * Base for every native command. It holds the request's activity, web view, command name,
 * arguments and callback id, and gives subclasses argument converters and the route back to the
 * page. Replies become a call to oHybridNative.nativeCallback with the quoted id, a numeric code
 * and a raw result fragment, run on the UI thread. execute returns true when the command waits for
 * an activity result, and onActivityResult returns true when it claims one.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;

public abstract class HybridCommand {

    protected Activity activity = null;
    protected WebView webView = null;
    protected String command = null;
    protected List<Object> args = null;
    protected String callbackId = null;

    HybridCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        this.activity = activity;
        this.webView = webView;
        this.command = command;
        this.args = args;
        this.callbackId = callbackId;
    }

    /**
     * evaluateJavascript exists from API 19 (KitKat). Older versions run the script as a
     * javascript: URL.
     */
    public static void evaluateJs(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * null and JSONObject give 0, and Integer and Long are narrowed to int. Anything else goes
     * through toString, so "12" gives 12, while a Double 1.5 or "abc" throws
     * NumberFormatException.
     */
    public int toInt(final Object aObj) {
        if(aObj == null) {
            return 0;
        }
        if(aObj instanceof JSONObject) {
            return 0;
        }
        if(aObj instanceof Integer) {
            return (Integer)aObj;
        } else if(aObj instanceof Long) {
            return ((Long)aObj).intValue();
        } else {
            return Integer.valueOf(aObj.toString());
        }
    }

    /**
     * result is inserted verbatim, so callers pass a JSON array, a JSON object or null, which the
     * format prints as the literal null. The call is posted to the UI thread, so it can be made
     * from execute on the background task.
     */
    public void sendCallback(int code, String result) {
        final Activity activity = (Activity)webView.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!callbackId.equals("INVALID")) {
                    String script = String.format("oHybridNative.nativeCallback(%s,%d,%s)", JSONObject.quote(callbackId), code, result);
                    evalScript(script);
                }
            }
        });
    }

    abstract public boolean onActivityResult(int requestCode, int resultCode, Intent data);
    abstract public boolean execute();

    /**
     * Any failure, such as an index past the end or a non-numeric value, gives 0.
     */
    public int getInt(int index) {
        try {
            return this.toInt(args.get(index));
        } catch (Exception e) {
            return 0;
        }
    }

    public String toStr(final Object aObj) {
        if(aObj == null) {
            return null;
        }
        if(aObj instanceof JSONObject) {
            return null;
        }
        return aObj.toString();
    }
    public void evalScript(String script) {
        evaluateJs(webView, script);
    }

    /**
     * An index past the end gives null. The element itself must not be null, since toString is
     * called on it.
     */
    public String getString(int index) {
        if (index >= args.size()) {
            return null;
        }
        return args.get(index).toString();
    }
}
