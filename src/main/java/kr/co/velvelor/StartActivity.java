/*
 * Entry activity that decides where the app goes at launch. onCreate shows a blank white root,
 * reads an optional deep link into pendingReturnUrl and asks the server for the current app
 * version. If the server's major or minor number is ahead, an update dialog sends the user to the
 * store. Otherwise Google Play services are checked, a push registration id is reused from
 * preferences or obtained in the background and saved under GCMPushKey, and HybridMainActivity is
 * started with the pending URL. Each dialog button handler and goToHybridMain call finish().
 */
package kr.co.velvelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

import app.util.AppUtils;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.m.layout.ViewFactory;
import kr.co.velvelor.util.HttpClient;
import kr.co.velvelor.util.ResultCallback;

public class StartActivity extends Activity  {

    /**
     * Passed on as SCHEME_RETURN_URL. It stays empty when the launch had no usable link, and
     * HybridMainActivity then falls back to the server URL.
     */
    private String pendingReturnUrl = "";
    /**
     * Private preferences file named after this class, holding the registration id and the version
     * code it was obtained under.
     */
    private SharedPreferences getPreferences(Context context) {
        return getSharedPreferences(StartActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void checkPlayServices() {
        int playServiceStatus = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // A status of zero means Play services are available. Any other status shows a dialog
        // whose button opens the Play services store page and finishes.
        if (playServiceStatus != 0) {
            MessageDialog.showWithButtons(this, new OnButtonClickListener() {
                @Override
                public void onButtonClick(MessageDialog messageDialog, int index) {
                    try {
                        final String appPackageName = "com.google.android.gms";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.android.gms"));
                        startActivity(intent);
                    }
                    finish();
                }
            }, null, getString(R.string.google_playservice_error), getString(R.string.common_ok), null, 0);

        } else {
            String registrationId = getStoredRegistrationId(getApplicationContext());

            // An empty id means none was stored or it was stored under another version code, so a
            // new one is requested.
            if (registrationId.isEmpty()) {
                registerForPush();
            } else {
                // Saved under the same GCMPushKey preference that registerForPush writes, before
                // moving on.
                AppUtils.putPref(registrationId, "GCMPushKey");
                goToHybridMain();
            }
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = ScreenHelper.getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously; its only caller here is the AsyncTask's background method.
        editor.commit();
    }

    /**
     * Returns the stored id only if it was saved under the current version code. For example,
     * after an update raises the version code, this returns empty and registration runs again.
     */
    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty())
            return "";

        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = ScreenHelper.getVersionCode(context);
        if (registeredVersion != currentVersion)
            return "";

        return registrationId;
    }

    /**
     * Resets the debug server flag on every launch, then reads a VIEW deep link. Everything after
     * the first ? is kept, and the text after the first = in that becomes the page URL; for
     * example, a query page=abc yields abc. Without a ? or an =, that step keeps the whole string.
     * The value dev switches to the debug server and leaves pendingReturnUrl empty.
     */
    private  void handleIntentData() {
        Log.d("VELVELOR", "uri = " + getIntent().getAction());
        String pageUrl = null;
        VelveLorApp.getInstance().setDebugServer(false);

        if (!Intent.ACTION_VIEW.equals(getIntent().getAction()))
            return;

        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }

        String uriString = uri.toString();
        uriString = uriString.substring(uriString.indexOf("?") +1);
        String page = uriString;
        pageUrl = uriString.substring(uriString.indexOf("=") +1);
        if(pageUrl.equals("dev")){
            VelveLorApp.getInstance().setDebugServer(true);
            Toast.makeText(StartActivity.this, "Connecting.... dev ", Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("VELVELOR", "uri = " + uri.toString());
        Log.d("VELVELOR", "page = " + page);
        Log.d("VELVELOR", "pageUrl = " + pageUrl);
        pendingReturnUrl = pageUrl;
    }

    private void checkForUpdate() {

        // The server URL already reflects the debug flag set by handleIntentData.
        String url = VelveLorApp.getInstance().getServerUrl() + getString(R.string.app_version_url);

        HttpClient httpClient = HttpClient.getInstance(url);
        httpClient.get(new ResultCallback() {
            @Override
            public void onResult(int requestCode, String result) {
                Log.d("VELVELOR", "" + result);
                boolean needUpdate = false;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String version = jsonObject.getString("version");
                    // Compares the server version with 1.0.8 by major number, and by minor number
                    // only when the majors match; patch numbers are never compared. For example,
                    // 2.0.0 or 1.1.0 triggers the update dialog, while 1.0.9 does not.
                    if (version != null && !version.equals("1.0.8")) {
                        String versions[] = version.split("\\.");
                        String myVersions[] = "1.0.8".split("\\.");
                        Integer vInt = Integer.parseInt(versions[0]);
                        Integer mvInt = Integer.parseInt(myVersions[0]);
                        needUpdate = vInt > mvInt;
                        if(vInt == mvInt) {
                            vInt = Integer.parseInt(versions[1]);
                            mvInt = Integer.parseInt(myVersions[1]);
                            needUpdate = vInt > mvInt;
                        }
                    }
                } catch (Exception ex) {

                }
                if (needUpdate) {
                    showUpdateDialog();
                } else {
                    checkPlayServices();
                }
            }
        });
    }

    /**
     * Opens this package's store page, falling back to the web store address if no app handles
     * market:, and then finishes.
     */
    private void showUpdateDialog() {
        MessageDialog.showWithButtons(StartActivity.this, new OnButtonClickListener() {
            @Override
            public void onButtonClick(MessageDialog dialog, int buttonIndex) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("market://details?id=kr.co.velvelor"));
                    startActivity(intent);
                } catch (Exception ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=kr.co.velvelor"));
                    startActivity(intent);
                }
                finish();
            }
        }, null, VelveLorApp.getInstance().getLocalizedString(R.string.need_update), VelveLorApp.getInstance().getLocalizedString(R.string.common_ok), null, 0);
    }

    /**
     * Gets a registration id off the main thread, then on the main thread saves it under
     * GCMPushKey and continues to HybridMainActivity. On IOException the id is empty, but
     * navigation still happens.
     */
    private void registerForPush() {

        AsyncTask<Object, Void, String> registerTask = new AsyncTask<Object, Void, String>() {
            @Override
            protected void onPostExecute(String registeredId) {
                AppUtils.putPref(registeredId, "GCMPushKey");
                goToHybridMain();
            }

            @Override
            protected String doInBackground(Object... objects) {
                String regId = "";
                try {
                    Context context = getApplicationContext();
                    com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
                    regId = gcm.register(VelveLorApp.senderId);
                    // Runs only after a successful register call and stores the id together with
                    // the current version code.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    regId = "";
                }

               return regId;
            }
        };
        // doInBackground ignores these null parameters.
        registerTask.execute(null, null, null);
    }

    /**
     * Hands the deep-link URL to the web activity and finishes, so this screen does not stay in
     * the back stack.
     */
    private void goToHybridMain() {
        Intent i = new Intent(StartActivity.this, HybridMainActivity.class);
        i.putExtra("SCHEME_RETURN_URL", pendingReturnUrl);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        rootView.setId(R.id.rootLayout);
        rootView.setLayoutParams(ViewFactory.matchParentFrameParams());
        rootView.setBackgroundColor(Color.WHITE);
        setContentView(rootView);

        ScreenHelper.initDisplay(this);
        // handleIntentData runs first so the server choice and pendingReturnUrl are set before the
        // version request builds its URL.
        handleIntentData();
        checkForUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation resources suppress the transition when this activity is paused.
        overridePendingTransition(0, 0);
    }

}
