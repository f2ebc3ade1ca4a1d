/*
 * Robolectric tests drive HybridMainActivity through its WebView. Each test opens the activity
 * with an intent carrying SCHEME_RETURN_URL, then either plays the WebView's client callbacks or
 * sends JSON command batches to the page bridge. It then checks loaded URLs, started intents,
 * toasts, dialogs and the replies read back through ScriptLog. Before each test, startApp empties
 * ScriptLog.scripts and starts the app through Host. open() must run before any helper that reads
 * activity, its webView or controller. A batch is an array of [callbackId, service, action, args]
 * entries. ScriptLog.reply(id) gives the tail of that id's reply, such as "0,[true])" for a
 * confirmed dialog.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.util.AppUtils;
import app.util.DeviceInfo;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.ui.base.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * LazyApplication(ON) lets Robolectric create the Application only when it is first needed. Config
 * registers ScriptLog and ScriptLog.FileChooserResult as shadows for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
@Config(shadows = { ScriptLog.class, ScriptLog.FileChooserResult.class })
public class WebScreenTest {

    private VelveLorApp app;
    // activity and controller are set by open(); a second open() in the same test replaces both,
    // and later helpers then act on the newest activity.
    private HybridMainActivity activity;
    private ActivityController<HybridMainActivity> controller;

    @Before
    public void startApp() {
        // The script list is static and outlives a test, so it is cleared before anything runs;
        // assertions on it then see only this test's scripts.
        ScriptLog.scripts.clear();
        app = Host.startApp();
    }

    // setup() runs create, start, post-create, resume and visible. The controller is kept so a
    // test can pause and resume the same activity later.
    private HybridMainActivity open(String returnUrl) {
        Intent intent = new Intent(app, HybridMainActivity.class).putExtra("SCHEME_RETURN_URL", returnUrl);
        controller = Robolectric.buildActivity(HybridMainActivity.class, intent);
        activity = controller.setup().get();
        return activity;
    }

    private ViewGroup screen() {
        return activity.findViewById(R.id.screenLayout);
    }

    // Returns the first direct child of screenLayout that is a TopBar, or null when there is none.
    private BaseActivity.TopBar topbar() {
        for (int i = 0; i < screen().getChildCount(); i++) {
            if (screen().getChildAt(i) instanceof BaseActivity.TopBar) {
                return (BaseActivity.TopBar) screen().getChildAt(i);
            }
        }
        return null;
    }

    // Passes the batch to the exec entry of the activity WebView's bridge through Host.bridge.
    private void exec(String json) throws Exception {
        Host.bridge(activity.webView, "exec", json);
    }

    private View dialogRoot() {
        // Waits first, since a dialog may appear after the triggering call returns, for example
        // one requested from a worker thread.
        Host.waitUntil(() -> Host.dialog() != null && Host.dialog().isShowing());
        return Host.dialog().getWindow().getDecorView();
    }

    // A main-frame GET with a user gesture, no redirect and null headers, so only the URL differs
    // between calls to shouldOverrideUrlLoading.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    // True when any of the three file-access settings is on; the tests expect false for both the
    // main WebView and popups.
    private static boolean readsFiles(WebView web) {
        return web.getSettings().getAllowFileAccess() || web.getSettings().getAllowFileAccessFromFileURLs()
                || web.getSettings().getAllowUniversalAccessFromFileURLs();
    }

    // Registers an activity under com.example.viewer that accepts VIEW intents for one scheme in
    // the default and browsable categories, so the package manager resolves such URLs to it.
    // addActivityIfNotPresent keeps a second call from adding the activity twice.
    private void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void startPageAndPageFinishedScripts() {
        // putPref takes the value first and the key second here. The push key stored under
        // GCMPushKey is what later appears as push_ID.
        AppUtils.putPref("push-key-1", "GCMPushKey");
        WebView web = open("http://localhost:18089/app/look/look.do").webView;
        // The start URL gets lang appended; it is en because no language preference is stored yet.
        assertEquals("http://localhost:18089/app/look/look.do?lang=en", shadowOf(web).getLastLoadedUrl());
        assertFalse(readsFiles(web));

        // Finishing home.do is expected to clear history and run four scripts in this order: the
        // platform flag, the device id, the push id, then loadNativeJavaScript(false).
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18089/app/home/home.do");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals("[isIOS = false, deviceId = '" + DeviceInfo.getUniqueId() + "', push_ID = 'push-key-1', loadNativeJavaScript(false)]",
                ScriptLog.scripts.toString());
    }

    @Test
    public void startPageRules() {
        // A return URL on another host falls back to the server root. One on the server keeps its
        // path and query and gets lang added after them, so look.do?id=3 becomes
        // look.do?id=3&lang=en.
        assertEquals("http://localhost:18089/?lang=en", shadowOf(open("http://example.com/app/home/home.do").webView).getLastLoadedUrl());
        assertEquals("http://localhost:18089/app/look/look.do?id=3&lang=en",
                shadowOf(open("http://localhost:18089/app/look/look.do?id=3").webView).getLastLoadedUrl());
        AppUtils.putPref("ko", "lang");
        AppUtils.putPref("u-77", "autoLogin");
        // With lang=ko and autoLogin=u-77 stored, an empty return URL loads the root with lang=ko
        // and deviceId set to the autoLogin value.
        WebView web = open("").webView;
        assertEquals("http://localhost:18089/?lang=ko&deviceId=u-77", shadowOf(web).getLastLoadedUrl());

        // Loaded once: a later resume leaves the page alone.
        web.loadUrl("http://localhost:18089/app/my/profile.do");
        controller.pause().resume();
        assertEquals("http://localhost:18089/app/my/profile.do", shadowOf(web).getLastLoadedUrl());

        // Not a page that clears history, and no push key: no push_ID.
        ScriptLog.scripts.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18089/app/my/profile.do?id=3");
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        assertFalse(ScriptLog.scripts.toString().contains("push_ID"));
    }

    @Test
    public void navigationOpensAppsFallbacksAndToasts() {
        WebView web = open("").webView;
        // Without a registered handler for market: the link would take the no-application path
        // instead of starting an activity.
        installViewer("market");
        // True means the WebView does not load the URL itself; instead the market link is started
        // as a VIEW intent carrying the same data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("market://details?id=x")));
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(app).getNextStartedActivity().getData());

        String intentUrl = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Flocalhost%3A18089%2Ffallback;end";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(intentUrl)));
        assertEquals("http://localhost:18089/fallback", shadowOf(web).getLastLoadedUrl());

        // A scheme with no handler and no fallback is still consumed. It shows the toast saying no
        // application was found for the URI intent, and starts nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("nothing://here")));
        assertEquals("URI Intent 에 해당하는 애플리케이션을 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        installViewer("https");
        // Once an https viewer exists, an https URL on another host is handed to it. The https URL
        // on localhost returns false and stays in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://pay.example.com/intent/open")));
        assertEquals(Uri.parse("https://pay.example.com/intent/open"), shadowOf(app).getNextStartedActivity().getData());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://localhost:18089/app/home/home.do")));
    }

    @Test
    public void jsAlertPopupAndFileChooser() throws Exception {
        WebView web = open("").webView;
        AtomicReference<Boolean> confirmed = new AtomicReference<>();
        // The JsResult callback records whether the dialog confirmed or cancelled; pressing OK is
        // expected to confirm.
        JsResult result = new JsResult(r -> confirmed.set(r.getResult()));
        // Returning true means the app shows its own dialog for the alert rather than the
        // WebView's default one.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "", "Saved!", result));
        View root = dialogRoot();
        assertTrue(Host.texts(root), Host.texts(root).contains("Saved!"));
        assertTrue(Host.click(root, "OK"));
        assertTrue(confirmed.get());

        // The child count is taken first because a popup WebView is expected to be added to
        // screenLayout and removed again when it closes.
        int children = screen().getChildCount();
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The transport travels as the message's obj. onCreateWindow is expected to put the new
        // WebView into it, which is how the test gets hold of the popup.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView popup = transport.getWebView();
        assertEquals(children + 1, screen().getChildCount());
        assertFalse(readsFiles(popup));
        // The popup's bridge answers the server's pages only.
        popup.loadUrl("http://example.com/offer");
        // w1 is sent while the popup shows an outside host, and w2 after it has moved to the
        // server's terms page.
        Host.bridge(popup, "exec", "[[\"w1\",\"App\",\"getData\",[\"lang\"]]]");
        popup.loadUrl("http://localhost:18089/app/terms.do");
        Host.bridge(popup, "exec", "[[\"w2\",\"App\",\"getData\",[\"lang\"]]]");
        // w2's reply is awaited before checking for w1, so w1 has had as long as w2 to be
        // answered.
        ScriptLog.reply("w2");
        assertFalse(ScriptLog.scripts.toString().contains("\"w1\""));
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(children, screen().getChildCount());
        // A second popup is opened without keeping a handle to it; the back key is then expected
        // to close it and restore the child count.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport()));
        activity.onBackPressed();
        assertEquals(children, screen().getChildCount());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The chooser is expected to start a GET_CONTENT activity for result. The picked URIs
        // reach the callback only when that result is received.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://docs/report.pdf");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);
        // A cancelled chooser delivers null, which overwrites the earlier pick in the reference.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void backKeysAndTopBarBack() throws Exception {
        WebView web = open("").webView;
        // With history available, back goes back inside the WebView rather than leaving the
        // activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On join_intro.do, back is expected not to go back (the count stays at one) but to show
        // the press-again-to-exit toast, leaving the activity open.
        web.loadUrl("http://localhost:18089/app/join/join_intro.do");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("한 번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        exec("[]");
        // A nativeBack call from the page after that toast is expected to finish the activity;
        // finishing may land after the call returns, hence the wait.
        Host.bridge(activity.webView, "nativeBack");
        Host.waitUntil(activity::isFinishing);

        // The top bar's back button asks the page to go back.
        open("");
        // The button tagged 0 is used as the back button; the page is then expected to receive
        // checkHistoryBack() as its latest script.
        assertTrue(topbar().findButtonByTag(0).performClick());
        assertEquals("checkHistoryBack()", ScriptLog.scripts.get(ScriptLog.scripts.size() - 1));
        // The WebView's top margin is expected to equal the bar's height, so the page starts below
        // the bar.
        assertEquals(topbar().getHeight(), ((RelativeLayout.LayoutParams) activity.webView.getLayoutParams()).topMargin);
    }

    @Test
    public void dialogAlertAndConfirm() throws Exception {
        open("");
        // Alert arguments are title, message and button label, and shown in that order; closing an
        // alert replies false.
        exec("[[\"a1\",\"Dialog\",\"Alert\",[\"Title\",\"Body\",\"Close\"]]]");
        View root = dialogRoot();
        assertEquals("Title|Body|Close|", Host.texts(root));
        Host.click(root, "Close");
        assertEquals("0,[false])", ScriptLog.reply("a1"));

        // Given only a message, no title is shown and the button label defaults to OK.
        exec("[[\"a2\",\"Dialog\",\"Alert\",[\"Only message\"]]]");
        root = dialogRoot();
        assertEquals("Only message|OK|", Host.texts(root));
        Host.click(root, "OK");
        assertEquals("0,[false])", ScriptLog.reply("a2"));

        // An empty cancel label becomes No, shown before the confirm button; confirming replies
        // true.
        exec("[[\"c1\",\"Dialog\",\"Confirm\",[\"T\",\"Sure?\",\"Go\",\"\"]]]");
        root = dialogRoot();
        assertEquals("T|Sure?|No|Go|", Host.texts(root));
        Host.click(root, "Go");
        assertEquals("0,[true])", ScriptLog.reply("c1"));

        // With a single argument the string is the message, and choosing No replies false.
        exec("[[\"c2\",\"Dialog\",\"Confirm\",[\"Sure?\"]]]");
        Host.click(dialogRoot(), "No");
        assertEquals("0,[false])", ScriptLog.reply("c2"));

        // A dialog asked for from a thread without a looper is shown all the same.
        Thread worker = new Thread(() -> MessageDialog.showWithButtons(activity, null, "From work", "Done", null, "OK", 0));
        worker.start();
        worker.join();
        assertEquals("From work|Done|OK|", Host.texts(dialogRoot()));
    }

    @Test
    public void dialogSheetAndSystem() throws Exception {
        open("");
        // Each sheet item has an image, a name and a tag; picking an item replies its tag, so
        // Delete answers 7.
        String items = "[{\"image\":\"none.png\",\"name\":\"Edit\",\"tag\":5},{\"image\":\"none.png\",\"name\":\"Delete\",\"tag\":7}]";
        exec("[[\"s1\",\"Dialog\",\"Sheet\",[\"Choose\"," + items + "]]]");
        View root = dialogRoot();
        assertEquals("Choose|Edit|Delete|", Host.texts(root));
        // A row's label lies over its button.
        ((ViewGroup) Host.find(root, "Delete").getParent()).getChildAt(0).performClick();
        assertEquals("0,[7])", ScriptLog.reply("s1"));

        exec("[[\"s2\",\"Dialog\",\"Sheet\",[\"Choose\"," + items + "]]]");
        dialogRoot();
        // Dismissing the sheet with back replies -1 instead of a tag.
        Host.dialog().onBackPressed();
        assertEquals("0,[-1])", ScriptLog.reply("s2"));

        // x1 with empty text is expected to start nothing. x2 starts a chooser that wraps a share
        // intent carrying its text, and no second activity follows.
        exec("[[\"x1\",\"Dialog\",\"System\",[\"\"]],[\"x2\",\"Dialog\",\"System\",[\"Look at this\"]]]");
        // Polled because the share may start after exec returns.
        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appAndLogCommands() throws Exception {
        open("");
        // Copying replies null and places the text as the first item of the primary clip.
        exec("[[\"p1\",\"App\",\"CopyToClipboard\",[\"http://localhost:18089/app/look/look.do?id=9\"]]]");
        assertEquals("0,null)", ScriptLog.reply("p1"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://localhost:18089/app/look/look.do?id=9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // setData stores lang=ko. getData returns the stored value, or an empty string for an
        // unknown key. Debug replies null with or without an argument.
        exec("[[\"p2\",\"App\",\"setData\",[\"lang\",\"ko\"]],[\"p3\",\"App\",\"getData\",[\"lang\"]],[\"p4\",\"App\",\"getData\",[\"none\"]],"
                + "[\"p5\",\"Log\",\"Debug\",[\"hello\"]],[\"p6\",\"Log\",\"Debug\",[]]]");
        assertEquals("0,null)", ScriptLog.reply("p2"));
        assertEquals("0,[\"ko\"])", ScriptLog.reply("p3"));
        assertEquals("0,[\"\"])", ScriptLog.reply("p4"));
        assertEquals("0,null)", ScriptLog.reply("p5"));
        assertEquals("0,null)", ScriptLog.reply("p6"));
        // After setData stored lang=ko, localized strings are expected in Korean.
        assertEquals("알림", app.getLocalizedString(R.string.alert_title));
    }

    @Test
    public void unknownCommandsAndMalformedBatches() throws Exception {
        open("");
        // Unknown service u1 and unknown action u2 get no reply. The INVALID-id setData still
        // stores k=v without a reply, which is why m1 answers v. Everything after the non-array
        // "bad" entry, m2 included, is expected to be dropped.
        exec("[[\"u1\",\"Nope\",\"Do\",[]],[\"u2\",\"App\",\"Nope\",[]],[\"INVALID\",\"App\",\"setData\",[\"k\",\"v\"]],"
                + "[\"m1\",\"App\",\"getData\",[\"k\"]],\"bad\",[\"m2\",\"App\",\"getData\",[\"k\"]]]");
        assertEquals("0,[\"v\"])", ScriptLog.reply("m1"));
        // The sleep and a trivially true wait give late replies time to appear before the test
        // checks that none did.
        Thread.sleep(200);
        Host.waitUntil(() -> true);
        assertFalse(ScriptLog.scripts.toString(), ScriptLog.scripts.toString().matches(".*\"(u1|u2|m2|INVALID)\".*"));
    }

    @Test
    public void telAndMail() throws Exception {
        open("");
        // An empty number starts nothing, a number is dialled with ACTION_DIAL, and an address
        // opens ACTION_SENDTO with a mailto URI.
        exec("[[\"t1\",\"TelAndMail\",\"Tel\",[\"\"]],[\"t2\",\"TelAndMail\",\"Tel\",[\"0212345678\"]],"
                + "[\"t3\",\"TelAndMail\",\"Mail\",[\"help@velvelor.co.kr\"]]]");
        // t3 is last in the batch; its reply is awaited before the started intents are drained.
        ScriptLog.reply("t3");
        Set<String> started = new HashSet<>();
        // Every started intent is drained into a set, so order does not matter. Any extra intent,
        // such as one for the empty number, would break the equality.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction() + " " + intent.getData());
        }
        assertEquals(new HashSet<>(Arrays.asList(Intent.ACTION_DIAL + " tel:0212345678",
                Intent.ACTION_SENDTO + " mailto:help@velvelor.co.kr")), started);
    }
}
