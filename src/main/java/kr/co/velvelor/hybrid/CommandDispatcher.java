/*
 * Turns a JSON batch of page requests into native command objects and runs each one on its own
 * AsyncTask. dispatch parses the outer array, builds a CommandRequest for each entry and starts a
 * CommandTask. The task picks the HybridCommand subclass by target name and calls execute in the
 * background. A command whose execute returns true is added to the MainWebActivity's
 * activityResultHandlers, where it can later be offered onActivityResult.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import kr.co.velvelor.MainWebActivity;

import org.json.JSONArray;

public class CommandDispatcher {

    /**
     * Holds one parsed request together with the activity and web view it runs against.
     */
    private static class CommandRequest {
        public String callbackId = null;
        public String target = null;
        public String command = null;
        public List<Object> params = null;
        public Activity activity = null;
        public WebView webView = null;
    }

    private static class CommandTask extends AsyncTask<Void, Void, String> {
        public CommandRequest request = null;

        public CommandTask(CommandRequest request) {
            this.request = request;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HybridCommand cmd = createCommand(request.target, request.activity, request.webView, request.command, request.params, request.callbackId);
            if (cmd != null) {
                // true means the command started an activity for a result and must stay reachable.
                // Other commands are dropped after execute. Only a MainWebActivity keeps them, so
                // under any other activity the command is not registered.
                if (cmd.execute() == true) {
                    if (request.activity instanceof MainWebActivity) {
                        MainWebActivity mainActivity = (MainWebActivity)request.activity;
                        mainActivity.activityResultHandlers.add(cmd);
                    }
                }
            }
            return null;
        }

        /**
         * Unknown targets yield null and are dropped without a reply.
         */
        public HybridCommand createCommand(String target, Activity activity, WebView webView, String command, List<Object> params, String callbackId) {
            if (target.equals("Dialog")) {
                return new DialogCommand(activity, webView, command, params, callbackId);
            } else if (target.equals("Log")) {
                return new LogCommand(activity, webView, command, params, callbackId);
            } else if (target.equals("App")) {
                return new AppCommand(activity, webView, command, params, callbackId);
            } else if (target.equals("TelAndMail")) {
                return new TelAndMailCommand(activity, webView, command, params, callbackId);
            } else if (target.equals("Photo")) {
                return new PhotoCommand(activity,  webView, command, params, callbackId);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
        }
    }

    /**
     * Expects an array of arrays, each [callbackId, target, command, [args...]], e.g.
     * [["1","App","getData",["lang"]]]. The lock covers only parsing and starting tasks, not
     * running the commands.
     */
    public static synchronized void dispatch(Activity activity, WebView webView, String json) {
        if(json == null || json.length() == 0) {
            return;
        }
        try {
            JSONArray commandArray = new JSONArray(json);
            for (int i = 0; i < commandArray.length(); i++) {
                JSONArray commandSet = commandArray.getJSONArray(i);
                CommandRequest dispatcherRequest = new CommandRequest();
                dispatcherRequest.activity = activity;
                dispatcherRequest.webView = webView;
                dispatcherRequest.callbackId = commandSet.getString(0);
                dispatcherRequest.target = commandSet.getString(1);
                dispatcherRequest.command = commandSet.getString(2);
                dispatcherRequest.params = new ArrayList<Object>();
                // JSON nulls become Java null, which toStr turns back into null. Other values keep
                // the org.json type that get returns, such as String, Integer or JSONArray.
                for (int j = 0; j < commandSet.getJSONArray(3).length(); j++) {
                    if(commandSet.getJSONArray(3).isNull(j) == true) {
                        dispatcherRequest.params.add(null);
                    } else {
                        dispatcherRequest.params.add(commandSet.getJSONArray(3).get(j));
                    }
                }
                // One task per entry, and the loop does not wait for it to finish.
                new CommandTask(dispatcherRequest).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
