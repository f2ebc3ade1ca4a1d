/*
 * Serves the page's App commands: copying text to the clipboard, reading and writing a stored
 * preference, and switching the app locale when the preference key is "lang". Known commands reply
 * with code 0, and getData returns the stored value as a JSON string inside a one-element array.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;

import app.util.AppUtils;
import kr.co.velvelor.VelveLorApp;

public class AppCommand extends HybridCommand {
    AppCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        super(activity, webView, command, args, callbackId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Acts only when key is exactly "lang". A null or empty value falls back to "en", so
     * setData("lang", "") stores an empty value but switches the app to English.
     */
    public static void setLanguage(String val, String key) {
        if(TextUtils.isEmpty(key) == false && key.equals("lang") == true) {
            String localeCode = "";
            if (TextUtils.isEmpty(val) == true) {
                localeCode = "en";
            } else {
                localeCode = val;
            }
            VelveLorApp.getInstance().setLocale(localeCode);
        }
    }

    @Override
    public boolean execute() {
        if (command.equals("CopyToClipboard")) {
            ClipboardManager clipboardManager= (ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE);
            ClipData urlData = ClipData.newPlainText("copiedUrl", toStr(args.get(0)));
            clipboardManager.setPrimaryClip(urlData);
        } else if (command.equals("getData")) {
            // A missing key reads as "", so the page gets [""] rather than null.
            sendCallback(0, "[" + JSONObject.quote(AppUtils.getPref(toStr(args.get(0)), "")) + "]");
            return false;
        } else if (command.equals("setData")) {
            // Arguments are (key, value), as getData reads the key at index 0. putPref and
            // setLanguage take them as (value, key).
            AppUtils.putPref(toStr(args.get(1)), toStr(args.get(0)));
            setLanguage(getString(1), getString(0));
        } else {
            // Unknown commands return without any reply.
            return false;
        }
        // Shared empty reply for CopyToClipboard and setData.
        sendCallback(0, null);
        return false;
    }
}
