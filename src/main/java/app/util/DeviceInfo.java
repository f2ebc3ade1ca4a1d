/*
 * Captures device details once in init(): a persistent unique id, the SDK level and the release
 * name. The id is kept in preferences through AppUtils, so AppUtils.init must run before init().
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo
{
	public static String releaseVersion;
	public static int sdkVersion;
	public static Context appContext;
	public static String uniqueId;

	public static String getUniqueId()
	{
		return uniqueId;
	}

	public static void init(Context context)
	{
		appContext = context;
		// appContext is set first because loadOrCreateUniqueId reads the content resolver from it.
		uniqueId = loadOrCreateUniqueId();
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		releaseVersion = Build.VERSION.RELEASE;

		// Splitting on a literal dot turns "8.1.0" into three parts, and each one is checked as an
		// integer.
		String[] array = releaseVersion.split("\\.");
		// A release name that is not all numbers (a preview's, say) is left unparsed.
		try
		{
			if (array.length > 0)
			{
				Integer.parseInt(array[0]);
			}
			if (array.length > 1)
			{
				Integer.parseInt(array[1]);
			}
			if (array.length > 2)
			{
				Integer.parseInt(array[2]);
			}
		} catch (NumberFormatException e)
		{
			// nothing is read from these parts
		}
	}

	private static String loadOrCreateUniqueId()
	{
		// Once an id is saved, later launches return the stored value as is.
		String id = AppUtils.getPref("UniqueID", "");
		if (id.length() == 0)
		{
			UUID uuid = null;
			try
			{
				// nameUUIDFromBytes is deterministic, so the same android_id yields the same id
				// even after preferences are cleared.
				uuid = UUID.nameUUIDFromBytes(
						Settings.Secure.getString(appContext.getContentResolver(), "android_id").getBytes("utf-8"));
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			id = uuid.toString();
			AppUtils.putPref(id, "UniqueID");
		}
		return id;
	}

	public static int getSdkVersion()
	{
		return sdkVersion;
	}
}
