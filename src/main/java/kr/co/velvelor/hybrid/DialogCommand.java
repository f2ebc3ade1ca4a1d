/*
 * Builds native alert, confirm, list-sheet and share dialogs from the page's arguments, choosing
 * title, message and button labels by how many arguments arrive. The two button dialogs answer
 * through onButtonClick with [false] or [true], and the sheet answers through onSelect with the
 * chosen position. onActivityResult never claims a result, because these dialogs start no activity
 * for one.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import app.util.AppUtils;
import kr.co.velvelor.R;
import kr.co.velvelor.dialog.ListDialog;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.dialog.OnSelectListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows native dialogs for the page. It is its own button and select listener, so the reply goes
 * out when the user acts, not when execute returns.
 */
public class DialogCommand extends HybridCommand implements OnButtonClickListener, OnSelectListener {

    DialogCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        super(activity, webView, command, args, callbackId);
    }

    /**
     * Replies with the position as a one-element array, e.g. [2].
     */
    @Override
    public void onSelect(int position) {
        sendCallback(0, "[" + position + "]");
    }

    /**
     * Only 0 and 1 produce a reply, [false] and [true]. Any other value sends nothing.
     */
    @Override
    public void onButtonClick(MessageDialog dialog, int which) {
        switch (which) {
            case 0:
                sendCallback(0, "[false]");
                break;
            case 1:
                sendCallback(0, "[true]");
                break;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean execute() {
        // Each branch only builds the runnable. The dialog is shown on the UI thread at the end,
        // because execute runs on a background task.
        Runnable run = null;
        // The argument count picks the layout: one argument is the message only, and two or more
        // are title then message. A non-empty third argument replaces the default OK label. E.g.
        // ["Hi"] gives an empty title and the message "Hi".
        if (command.equals("Alert")) {
            String title = "";
            String message = "";
            String okMessage = activity.getString(R.string.common_ok);
            // Values are copied into finals so the anonymous Runnable can capture them.
            final String finalOkMessage;
            int count = args.size();
            if (count == 1) {
                message = toStr(args.get(0));
            } else if (count >= 2) {
                title = toStr(args.get(0));
                message = toStr(args.get(1));
            }
            if (count >= 3) {
                okMessage = toStr(args.get(2));
                if(okMessage.length() == 0) {
                    okMessage = activity.getString(R.string.common_ok);
                }
            }

            finalOkMessage = okMessage;
            final String finalTitle = title;
            final String finalMessage = message;
            run = new Runnable() {
                @Override
                public void run() {
                    // Alert passes a single label, with null in the second label slot.
                    MessageDialog.showWithButtons(activity, DialogCommand.this, finalTitle, finalMessage, finalOkMessage, null, 0);
                }
            };
        } else if (command.equals("Confirm")) {
            String title = "";
            String message = "";
            String okMessage = activity.getString(R.string.common_yes);
            String noMessage = activity.getString(R.string.common_no);
            int count = args.size();
            if (count == 1) {
                message = toStr(args.get(0));
            } else if (count == 2) {
                title = toStr(args.get(0));
                message = toStr(args.get(1));
            } else if (count == 3) {
                title = toStr(args.get(0));
                message = toStr(args.get(1));
            } else if (count == 4) {
                okMessage = toStr(args.get(2));
                noMessage = toStr(args.get(3));
                // An empty label falls back to its default, so ["T","M","","Later"] keeps the
                // default yes label.
                if(okMessage.length() == 0) {
                    okMessage = activity.getString(R.string.common_yes);
                }
                if(noMessage.length() == 0) {
                    noMessage = activity.getString(R.string.common_no);
                }
                title = toStr(args.get(0));
                message = toStr(args.get(1));
            }
            final String finalTitle = title;
            final String finalMessage = message;
            final String finalOkMessage = okMessage;
            final String finalNoMessage = noMessage;
            run = new Runnable() {
                @Override
                public void run() {
                    MessageDialog.showWithButtons(activity, DialogCommand.this, finalTitle, finalMessage, finalNoMessage, finalOkMessage, 0);
                }
            };
        } else if (command.equals("Sheet")) {
            // Expects [title, JSONArray of objects with image, name and tag]. The items are read
            // later, on the UI thread, inside the runnable.
            final List<Object> items = args;
            run = new Runnable() {
                @Override
                public void run() {
                    int count = items.size();

                    String title = null;
                    if (count > 0) {
                        title = toStr(items.get(0));
                    }

                    // With fewer than two arguments nothing is shown and onSelect never runs, so
                    // no reply is sent.
                    if (count > 1) {
                        // The second argument must be the JSONArray kept by the dispatcher. Any
                        // other type throws ClassCastException on the UI thread.
                        JSONArray jItems = (JSONArray) items.get(1);
                        final ListDialog listDialog = new ListDialog(activity, DialogCommand.this);
                        listDialog.title = title;
                        for (int i = 0; i < jItems.length(); i++) {
                            Drawable drawable = null;
                            String name = null;
                            int tag = -1;
                            // JSONObject.get throws for a missing key, and the item is still added
                            // with what was read before the failure. E.g. without "image" it gets
                            // a null drawable, a null name and tag -1. Without "tag" it keeps its
                            // drawable and name but has tag -1.
                            try {
                                JSONObject jItem = jItems.getJSONObject(i);
                                String imgFile = toStr(jItem.get("image"));

                                if (imgFile != null) {
                                    drawable = AppUtils.loadAssetDrawable(imgFile);
                                }
                                if (toStr(jItem.get("name")) != null) {
                                    name = toStr(jItem.get("name"));
                                }
                                // toInt accepts numbers or numeric strings. A non-numeric string
                                // throws, is caught, and leaves tag at -1.
                                tag = toInt(jItem.get("tag"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            listDialog.addItem(drawable, name, tag);
                        }

                        ListDialog.showDialog(activity, listDialog);
                    }
                }
            };
        } else if (command.equals("System")) {
            // Shares the first argument as plain text through the system chooser. When that
            // argument is empty or missing, the runnable returns before anything is shown.
            run = new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    String intentTitle = "공유하기";
                    String shareValue = getString(0);
                    if (shareValue == null || shareValue.isEmpty()) {
                        return;
                    }

                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareValue);
                    Intent chooser = Intent.createChooser(shareIntent, intentTitle);
                    activity.startActivity(chooser);
                }
            };
        } else {
            return false;
        }
        // execute itself sends no callback. Alert, Confirm and Sheet reply from the listeners,
        // and System never replies.
        activity.runOnUiThread(run);
        return false;
    }
}
