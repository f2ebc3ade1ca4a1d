package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.List;

/**
 * Opens the dialer ("Tel") or a mail composer ("Mail") on the first argument. A missing or empty
 * argument starts nothing.
 */
public class TelAndMailCommand extends HybridCommand {
    TelAndMailCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        super(activity, webView, command, args, callbackId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean execute() {
        String value = args.isEmpty() ? null : toStr(args.get(0));
        final Intent intent;
        if (command.equals("Tel")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
        } else if (command.equals("Mail")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
        } else {
            return false;
        }
        if (!TextUtils.isEmpty(value)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
        // Replies with a null result, as AppCommand does. Unknown commands send no reply.
        sendCallback(0, null);
        return false;
    }
}
