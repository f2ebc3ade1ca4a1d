package app.net;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Map;

public class BitmapMemoryCache
{
	private class CacheEntry
	{
		public Bitmap bitmap;
		public Date lastAccess;
	}

	private static Map<String, CacheEntry> entries;

	/**
	 * Returns null when the map is absent or the name unknown; a hit refreshes its access time.
	 */
	public static synchronized Bitmap getBitmap(String name)
	{
		if (entries == null)
			return null;
		CacheEntry localCacheEntry = entries.get(name);
		if (localCacheEntry == null)
			return null;
		localCacheEntry.lastAccess = new Date();
		return localCacheEntry.bitmap;
	}


}
