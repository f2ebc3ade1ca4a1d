/*
 * Writes the page's Debug messages to logcat under the tag HybridAppDebug and replies with code 0
 * and a null result; with no arguments the logged text is "null". Any other command does nothing
 * and sends no reply.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;

public class LogCommand extends HybridCommand {
    LogCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        super(activity, webView, command, args, callbackId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean execute() {
        if (command.equals("Debug")) {
            Log.d("HybridAppDebug", String.valueOf(args.isEmpty() ? null : toStr(args.get(0))));
            sendCallback(0, null);
        }
        return false;
    }
}
