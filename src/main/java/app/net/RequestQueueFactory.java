/*
 * Builds and starts a RequestQueue whose cache store lives in a subdirectory of the app cache
 * directory, capped at DEFAULT_MAX_CACHE_SIZE.
 */
package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import e.a.a.q.a;
import e.a.a.q.c_2;
import e.a.a.q.d_2;
import e.a.a.q.e_2;

import java.io.File;

public class RequestQueueFactory
{
	private static final RequestQueue newRequestQueue(Context ctx, d_2 stack)
	{
		int labelRes = ctx.getApplicationInfo().labelRes;
		// The subdirectory is named after the app's label string, resolved from labelRes.
		File cacheDir = new File(ctx.getCacheDir(), ctx.getString(labelRes));
		try
		{
			String packageName = ctx.getPackageName();
			PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
			String userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// A null stack falls back to a new e_2.
		if (stack == null)
			stack = new e_2();
		a network = new a(stack);
		RequestQueue queue = new RequestQueue(new c_2(cacheDir,
				RequestQueue.DEFAULT_MAX_CACHE_SIZE),
				network);
		queue.start();
		return queue;
	}

	public static void init(Context appContext, String serverUrl, String imageServerUrl)
	{
		// No stack is passed, so the default one is used.
		newRequestQueue(appContext, null);
	}
}
