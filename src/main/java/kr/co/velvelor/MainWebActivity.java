/*
 * Hosts a full-screen WebView that loads a start URL passed in the launching intent and bridges
 * page script to native code. Navigation to non-web schemes, and web URLs containing "intent", is
 * turned into browsable intents that open other apps. After each page load, globals are injected
 * into the page. A JavaScript interface forwards JSON commands to a dispatcher, and commands that
 * wait for results are kept in a list that onActivityResult consults. Pages may open one popup
 * WebView at a time, which back-press closes before history navigation or the two-press exit
 * prompt.
 */
package kr.co.velvelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.DeviceInfo;
import kr.co.velvelor.hybrid.CommandDispatcher;
import kr.co.velvelor.hybrid.HybridCommand;
import kr.co.velvelor.ui.base.BaseActivity;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.m.layout.ViewFactory;

public class MainWebActivity extends BaseActivity
{
    /**
     * Read from the "startPageUrl" extra in onCreate and loaded on the first onResume; a missing
     * extra leaves it null.
     */
    protected String startPageUrl;
    protected WebView webView;
    /**
     * True until the first onResume loads the start page, so later resumes, for example after
     * returning from another activity, keep the current page instead of reloading it.
     */
    protected boolean loadPending = true;

    /**
     * Request code that routes a result to the pending file-chooser callback instead of the hybrid
     * command handlers.
     */
    public static int fileChooserRequestCode = 0x1000;
    /**
     * Set by onShowFileChooser and answered in onActivityResult; the WebView waits on it until a
     * value, or null for cancel, is delivered.
     */
    private ValueCallback filePathCallback;
    
    /**
     * Commands waiting for an activity result; each result is offered in list order and removed
     * from the first command that accepts it.
     */
    public ArrayList<HybridCommand> activityResultHandlers = new ArrayList<HybridCommand>();

    /**
     * Runs script in the main WebView only, never in a popup.
     */
    public void evaluateJavascript(String javascript)
    {
        HybridCommand.evaluateJs(webView, javascript);
    }

    /**
     * Parses an intent: URI and strips its explicit component and selector, so it can only resolve
     * to activities that declare the browsable category rather than to a named component inside
     * some app.
     */
    private static Intent parseBrowsableIntent(String uri) throws URISyntaxException
    {
        Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // File-chooser results are handled here and never reach the command handlers.
        if (requestCode == fileChooserRequestCode)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // From Lollipop on, the platform parser turns the result intent into the Uri array
                // the callback expects, including multiple selections; older versions pass the
                // single data Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                else
                {
                    filePathCallback.onReceiveValue(new Uri[]{data.getData()});
                }
                
                filePathCallback = null;
                
            }
            else
            {
                // Passing null tells the WebView the selection was cancelled, so the page's file
                // input can be used again.
                filePathCallback.onReceiveValue(null);
            }
            return;
        }

        // Stops at the first handler that returns true, so one result removes at most one command;
        // removing inside the loop works because of the break right after it.
        for (int i = 0; i < activityResultHandlers.size(); i++)
        {
            HybridCommand command = activityResultHandlers.get(i);
            if (command.onActivityResult(requestCode, resultCode, data))
            {
                activityResultHandlers.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        screenLayout.setBackgroundColor(Color.WHITE);

        final RelativeLayout.LayoutParams wrapParams = ViewFactory.matchParentRelativeParams();

        // 기본 WebView 생성 및 추가
        webView = new WebView(this);
        webView.setLayoutParams(wrapParams);
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new WindowChromeClient(this));

        // Wide viewport with overview mode lays pages out at their declared viewport width and
        // zooms out to fit; multiple-window support must be on for onCreateWindow to be called.
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setDomStorageEnabled(true);
        // Appends an app-specific token to a mobile browser style user agent built from the
        // device's Android release and model.
        webViewSettings.setUserAgentString("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.101 Mobile Safari/537.36 /VELVELOR");
        webViewSettings.setBuiltInZoomControls(false);
        // File access is turned off here for the main view and again for each popup in
        // onCreateWindow.
        webViewSettings.setAllowFileAccess(false);
        webViewSettings.setAllowFileAccessFromFileURLs(false);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);

        // Page script reaches the bridge as window.nativeHybrid; the bridge keeps this WebView so
        // it can check which page is calling.
        webView.addJavascriptInterface(new NativeBridge(this, webView), "nativeHybrid");

        screenLayout.addView(webView);

        Intent startIntent = getIntent();
        // Only stored here; loading waits for onResume so it happens once the activity is visible.
        startPageUrl = startIntent.getStringExtra("startPageUrl");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (loadPending)
        {
            webView.loadUrl(startPageUrl);
            loadPending = false;
        }
    }

    private class PageWebViewClient extends WebViewClient
    {
        /**
         * The activity argument is not kept; the client uses the outer activity directly.
         */
        PageWebViewClient(Activity activity)
        {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Any scheme without "http" in it, such as intent:, market: or tel:, is treated as an
            // external-app link.
            if (!request.getUrl().getScheme().contains("http") && !request.getUrl().getScheme().contains("https"))
            {
                try
                {
                    // Intent 스킴 처리
                    Intent urlIntent = parseBrowsableIntent(request.getUrl().toString());
                    // Launches an app only if one resolves; otherwise tries the
                    // browser_fallback_url extra in this WebView, and shows the toast only when
                    // there is none.
                    if (urlIntent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(urlIntent);
                    }
                    else
                    {
                        boolean isFallback = loadBrowserFallback(view, urlIntent);
                        if (!isFallback) {
                            Toast.makeText(getApplicationContext(), "URI Intent 에 해당하는 애플리케이션을 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Returning true keeps the WebView from trying to load the non-web URL itself.
                    return true;
                } catch (Exception e)
                {
                    // A URI that fails to parse falls back to the default decision, which lets the
                    // WebView handle it.
                    return super.shouldOverrideUrlLoading(view, request);
                }

            }

            // http(s) URL 이라도 intent 를 포함하면 외부 앱 실행을 시도
            if (request.getUrl().toString().contains("intent"))
            {
                try
                {
                    // The match on "intent" is a plain substring test over the whole URL, so a web
                    // page whose path or query contains that word is also sent here.
                    Intent urlIntent = parseBrowsableIntent(request.getUrl().toString());
                    if (urlIntent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(urlIntent);
                    }
                } catch (Exception e)
                {
                    // 해석할 수 없는 URI는 무시
                }
                // The navigation is consumed whether or not an app was found or the URI parsed, so
                // the WebView stays on the current page.
                return true;
            }

            // Ordinary web URLs stay inside this WebView.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The older string overload, used below API 24, never intercepts, so the scheme
            // handling above only runs where the request overload is called.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A profile URL with a query string, such as profile.do?id=7, keeps its history; only
            // the bare home, look and profile pages clear it, so back from them reaches the exit
            // prompt instead of earlier pages.
            super.onPageFinished(view, url);

            // 홈, 보기, 프로필 페이지 로그인 후 로드 시 뒤로 가기 방지
            if( url.indexOf("/app/home/home.do") >= 0 ||
                    url.indexOf("/app/look/look.do") >= 0 ||
                    ((url.indexOf("/app/my/profile.do") >= 0) && url.indexOf("/app/my/profile.do?") == -1))
                view.clearHistory();

            Log.d("VELVELOR", String.format("▶▶▶▶▶ %s", view.getUrl()));

            // Globals are set on every finished load because each new document starts without
            // them, and they are set before loadNativeJavaScript is called so they exist when it
            // runs.
            evaluateJavascript("isIOS = false");
            // Values are spliced into single-quoted script literals as they are.
            evaluateJavascript("deviceId = '" + DeviceInfo.getUniqueId() + "'");

            // push_ID is set only when a non-empty key is stored; otherwise this code leaves it
            // untouched.
            if( AppUtils.getPref("GCMPushKey") != null && AppUtils.getPref("GCMPushKey").length() > 0 )
            evaluateJavascript("push_ID = '" + AppUtils.getPref("GCMPushKey") + "'");

            evaluateJavascript("loadNativeJavaScript(false)");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loads the intent's browser_fallback_url extra in the same WebView and reports whether
         * one was present.
         */
        private boolean loadBrowserFallback(WebView view, Intent intent)
        {
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null)
            {
                view.loadUrl(fallbackUrl);
                return true;
            }
            return false;
        }
    }
    
    /**
     * Client for popup windows: handles non-web schemes like the main client, but leaves every
     * http(s) URL, including ones containing "intent", to the default behaviour and injects no
     * globals.
     */
    private class IntentUrlWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            if (!request.getUrl().getScheme().contains("http") && !request.getUrl().getScheme().contains("https"))
            {
                try
                {
                    // Intent 스킴 처리
                    Intent urlIntent = parseBrowsableIntent(request.getUrl().toString());
                    if (urlIntent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(urlIntent);
                    }
                    else
                    {
                        boolean isFallback = loadBrowserFallback(view, urlIntent);
                        if (!isFallback) {
                            Toast.makeText(getApplicationContext(), "URI Intent 에 해당하는 애플리케이션을 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                } catch (Exception e)
                {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                
            }
            else
            {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
        
        private boolean loadBrowserFallback(WebView view, Intent intent)
        {
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null)
            {
                view.loadUrl(fallbackUrl);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d("VELVELOR", "onPageFinished : " + " " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d("VELVELOR", "onPageStarted : " + " " + url);
            super.onPageStarted(view, url, favicon);
        }
    }

    private class WindowChromeClient extends WebChromeClient
    {
        Activity activity;
        
        public WindowChromeClient(Activity activity)
        {
            this.activity = activity;
        }
        
        /**
         * Replaces the browser alert with a native dialog; the page's alert call stays blocked
         * until result.confirm runs on the button press, and returning true stops the WebView from
         * showing its own dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            MessageDialog.showWithButtons(activity, new OnButtonClickListener()
            {
                @Override
                public void onButtonClick(MessageDialog dialog, int button)
                {
                    result.confirm();
                }
            }, getLocalizedString(R.string.alert_title), message, null, getLocalizedString(android.R.string.ok), 0);
            
            return true;
        }
        
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // Only one popup exists at a time: any previous popup is removed before a new one is
            // made.
            screenLayout.removeView(popupWebView);
            popupWebView = new WebView(activity);
            RelativeLayout.LayoutParams params = ViewFactory.matchParentRelativeParams();
            popupWebView.setLayoutParams(params);
            WebSettings webSettings = popupWebView.getSettings();
            // Popups get their own bridge bound to the popup view, so the popup's page URL is the
            // one checked.
            popupWebView.addJavascriptInterface(new NativeBridge(activity, popupWebView), "nativeHybrid");
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            screenLayout.addView(popupWebView);
            // Handing the new WebView to the transport and sending the message makes the opener's
            // new window load into the popup.
            if (resultMsg.obj instanceof WebView.WebViewTransport)
            {
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(popupWebView);
                resultMsg.sendToTarget();
            }
            
            popupWebView.setWebViewClient(new IntentUrlWebViewClient());
            
            popupWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onCloseWindow(WebView window)
                {
                    // A window.close() from the popup page removes the view and clears the field,
                    // so back-press then acts on the main WebView.
                    super.onCloseWindow(window);
                    
                    screenLayout.removeView(popupWebView) ;
                    popupWebView = null;
                }
            });
            
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // Kept on the activity so onActivityResult can deliver the chosen files.
            MainWebActivity.this.filePathCallback = filePathCallback;
            
            // Offers any openable file type; accept types from fileChooserParams are not applied.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, fileChooserRequestCode);
            
            // True tells the WebView the chooser is handled and the callback will be answered
            // later.
            return true;
        }
    }

    /**
     * Object exposed to page script; its annotated methods are called on a WebView background
     * thread, not the UI thread.
     */
    private class NativeBridge
    {
        Activity activity;
        WebView view;

        NativeBridge(Activity activity, WebView view)
        {
            this.activity = activity;
            this.view = view;
        }

        // Only pages of the server reach the commands; the page's url is read on the UI thread.
        @JavascriptInterface
        public void exec(final String json)
        {
            // Work moves to the UI thread because WebView methods such as getUrl must be called
            // there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (HybridMainActivity.isServerPage(view.getUrl(), VelveLorApp.getInstance().getServerUrl()))
                        CommandDispatcher.dispatch(activity, webView, json);
                }
            });
        }

        @JavascriptInterface
        public void nativeBack() {
            // Lets the page trigger the same back handling as the hardware key: closing a popup,
            // going back in history, or the exit prompt.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * True for two seconds after a back press that could not navigate; a second press within that
     * window finishes the activity.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed()
    {
        // An open popup is closed first without touching the main WebView's history.
        if (popupWebView != null)
        {
            screenLayout.removeView(popupWebView);
            popupWebView = null;
            return;
        }
        
        String currentUrl = webView.getUrl();

        // On the join intro page back never uses history and goes straight to the exit prompt;
        // that page's URL is the server URL plus a string resource.
        if (webView.canGoBack() && !currentUrl.equals(VelveLorApp.getInstance().getServerUrl() + AppUtils.getStringRes(R.string.join_intro)))
        {
            webView.goBack();
        }
        else
        {
            if (backPressedOnce)
            {
                finish();
            }
            else
            {
                backPressedOnce = true;
                // Example: a press at 0 ms sets the flag and shows the toast; a press at 1500 ms
                // finishes; with no second press the flag clears at 2000 ms and the next press
                // shows the toast again.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        backPressedOnce = false;
                    }
                }, 2000);

                Toast.makeText(this, "한 번 더 누르면 종료합니다.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Current popup window or null; set in onCreateWindow and cleared on window close or
     * back-press.
     */
    private WebView popupWebView = null;
}
