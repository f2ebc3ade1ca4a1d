/*
 * Looks up bitmaps by name in a static map under a class-wide lock. A hit stamps the entry's
 * lastAccess with the current time, and a null map or a missing entry returns null.
 */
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

	public static synchronized Bitmap getBitmap(String name)
	{
		if (entries == null)
			return null;
		CacheEntry entry = entries.get(name);
		if (entry == null)
			return null;
		entry.lastAccess = new Date();
		return entry.bitmap;
	}


}
