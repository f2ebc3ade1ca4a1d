/*
 * Classifies the current connection as none, Wi-Fi or mobile, using the active network on API 23
 * and later and the per-type state before that. isNetworkConnected treats any non-zero result as
 * connected.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils
{
	// 返回值：0 无网络，1 WIFI，2 移动网络
	public static int getNetworkType()
	{
		ConnectivityManager connectivityManager =
				(ConnectivityManager) AppUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Depends on DeviceInfo.init and AppUtils.init having run, since the SDK level and the
		// Context come from them.
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M)
		{
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null)
			{
				return 0;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return 2;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				// ConnectivityManager.TYPE_WIFI is 1, which matches the code for Wi-Fi.
				return ConnectivityManager.TYPE_WIFI;
			}
			return 0;
		} else if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) &&
				(connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))
		{
			return 2;
		} else if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) &&
				(connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED))
		{
			return ConnectivityManager.TYPE_WIFI;
		}
		return 0;
	}

	public static boolean isNetworkConnected()
	{

		return NetworkUtils.getNetworkType() != 0;
	}
}
