/*
 * Opens the web shell at a start URL. It uses the SCHEME_RETURN_URL extra when that URL is on the
 * server's host, otherwise the server root, and then appends the language and any stored deviceId.
 * Toolbar button 0 asks the page to run checkHistoryBack().
 */
package kr.co.velvelor;

import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import app.util.AppUtils;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.ui.base.ActionListener;

public class HybridMainActivity extends MainWebActivity implements ActionListener {

	@Override
	public void onButtonClick(int i) {
		switch (i) {
			case 0:
				evaluateJavascript("checkHistoryBack()");
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScreenHelper.initDisplay(this);
		super.onCreate(savedInstanceState);
		showToolbar(this, null);
		((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = ScreenHelper.dpToPx(50);
		String serverUrl = VelveLorApp.getInstance().getServerUrl();
		startPageUrl = getIntent().getStringExtra("SCHEME_RETURN_URL");
		if(startPageUrl == null || startPageUrl.isEmpty() || !isServerPage(startPageUrl, serverUrl))
			startPageUrl = serverUrl;

		// Uses & if the URL already has a query, otherwise ?. Any saved language other than ko
		// maps to lang=en.
		startPageUrl += (startPageUrl.contains("?") ? "&" : "?") + (AppUtils.getSavedLanguage().equals("ko") ? "lang=ko" : "lang=en");

		String deviceId = AppUtils.getPref("autoLogin", "");
		if(!deviceId.isEmpty())
			startPageUrl += "&deviceId=" + deviceId;
	}

	/**
	 * Host comparison ignores case, and a URL without a host, such as a relative path, never
	 * counts as a server page.
	 */
	static boolean isServerPage(String url, String serverUrl) {
		String host = Uri.parse(url).getHost();
		String serverHost = Uri.parse(serverUrl).getHost();
		return host != null && host.equalsIgnoreCase(serverHost);
	}

}
