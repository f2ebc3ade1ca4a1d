/*
 * Application object that exposes itself as a static singleton and holds process-wide settings:
 * the server URL choice and the Resources used for localized strings. onCreate sets the instance,
 * initialises helper libraries with the server URL and selects the locale from the lang
 * preference. Other classes read text through getLocalizedString so it follows the chosen
 * language.
 */
package kr.co.velvelor;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

import app.net.RequestQueueFactory;
import app.util.AppUtils;
import app.util.Bootstrap;
import app.util.DeviceInfo;

public class VelveLorApp extends androidx.multidex.MultiDexApplication {


	/**
	 * Assigned in onCreate; getInstance returns null before that.
	 */
	public static VelveLorApp instance = null;

	public static String senderId = "";
	/**
	 * Static, so a switch made by StartActivity affects every later getServerUrl call in this
	 * process.
	 */
	private static boolean debugServer = false;

	public static VelveLorApp getInstance() {
		return instance;
	}

	public String getServerUrl() {
		return debugServer ? getString(R.string.server_dev_url) : getString(R.string.server_url);
	}

	private static Resources localizedResources = null;

	/**
	 * Returns an empty string until onCreate or setLocale sets localizedResources.
	 */
	public String getLocalizedString(int resId) {
		if(localizedResources == null) return "";
		return localizedResources.getString(resId);
	}

	/**
	 * 언어 설정
	 */
	public void setLocale(String locale) {
		Resources res = null;
		// From API N a configuration context supplies the Resources. Older versions construct
		// Resources directly and also change the JVM default locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			android.content.res.Configuration config = new android.content.res.Configuration(getBaseContext().getResources().getConfiguration());
			config.setLocale(new Locale( locale));
			Context context = getBaseContext().createConfigurationContext(config);
			res = context.getResources();
		} else {
			Resources rs = getBaseContext().getResources();

			AssetManager assets = rs.getAssets();
			DisplayMetrics metrics = rs.getDisplayMetrics();
			Configuration conf = new Configuration(rs.getConfiguration());
			Locale newLocale = new Locale(locale);
			Locale.setDefault(newLocale);
			conf.locale = newLocale;

			res = new Resources(assets, metrics, conf);
		}
		localizedResources = res;
	}

	public void setDebugServer(boolean enable) {
		debugServer = enable;
	}

	@Override
	public void onCreate() {
		androidx.multidex.MultiDex.install(this.getApplicationContext());
		super.onCreate();
		instance = this;
		AppUtils.init(this.getBaseContext(), "kr.co.velvelor.VelveLor");
		Bootstrap.init();
		DeviceInfo.init(this);
		// getServerUrl is read here once, while debugServer still holds its initial false.
		RequestQueueFactory.init(this, getServerUrl(), AppUtils.getStringRes(R.string.image_server_url));

		String locale = AppUtils.getPref("lang", "");
		// An empty lang preference keeps the app's default resources.
		if(TextUtils.isEmpty(locale)) {
			localizedResources = getResources();
		} else {
			setLocale(locale);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		switch (level) {
		   // Saves TRUE under wasInBackground when the UI is hidden; other trim levels are
		   // ignored.
		   case TRIM_MEMORY_UI_HIDDEN:
			   AppUtils.putPref("TRUE", "wasInBackground");
			   break;
		}
	}
}
