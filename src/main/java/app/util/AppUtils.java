/*
 * Static helpers for bitmap sample sizing and Base64 encoding, storage and locale lookup, string
 * preferences, and reading assets, streams and files into memory. The methods that reach
 * resources, storage, preferences or assets use the Context and preferences name stored by init(),
 * which must run before them.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils
{

	public static Context appContext;
	public static String prefsName;

	/**
	 * Doubles the factor while both halved sides stay above the request, then doubles once more.
	 * For example, 2000x1000 with a request of 200x200 gives halves 1000 and 500: the factor goes
	 * 1 to 2 to 4, stops since 125 is not above 200, and ends at 8.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth))
			{
				inSampleSize *= 2;
			}

			inSampleSize *= 2;
		}

		return inSampleSize;
	}

	public static String bitmapToBase64(Bitmap bitmap, boolean png)
	{
		String res = "";

		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 60 applies to JPEG; PNG is lossless and ignores it.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, stream);
			byte[] imageByteArray = stream.toByteArray();
			// Base64.DEFAULT breaks the output into lines, so the string contains newlines.
			res = Base64.encodeToString(imageByteArray, Base64.DEFAULT);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// An empty string means compression or encoding threw.
		return (res);
	}

	public static String getDocumentsDir()
	{
		// External app storage is used only when it is mounted and not removable; otherwise the
		// internal files dir is used. The Documents path is appended here but not created.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				!Environment.isExternalStorageRemovable() ? appContext.getExternalFilesDir(null) :
				appContext.getFilesDir();
		return dir.getPath() + "/Documents";
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getStringRes(int resId)
	{
		return appContext.getResources().getString(resId);
	}

	public static void init(Context context, String prefsFileName)
	{
		appContext = context;
		prefsName = prefsFileName;
	}

	public static String getSavedLanguage()
	{
		// A missing or empty saved value falls back to the system locale's language.
		String language = getPref("lang", "");
		if (TextUtils.isEmpty(language))
		{
			language = AppUtils.getLanguage();
		}
		return language;
	}

	public static String getPref(String key)
	{
		return getPref(key, null);
	}

	public static String getPref(String key, String defaultValue)
	{
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	/**
	 * Takes the value before the key.
	 */
	public static void putPref(String value, String key)
	{
		SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 加载asset目录下的图片
	 * 
	 * @param assetPath
	 *            图片路径
	 */
	public static Drawable loadAssetDrawable(String assetPath)
	{
		// Returns null if the asset cannot be opened or read.
		try
		{
			InputStream in = appContext.getAssets().open(assetPath);
			Drawable drawable = Drawable.createFromStream(in, null);
			in.close();
			return drawable;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] readAllBytes(InputStream in)
	{
		try
		{
			BufferedInputStream bufferedIn = new BufferedInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (true)
			{
				// read returns -1 at the end of the stream, so a count of zero or less ends the
				// loop.
				int count = bufferedIn.read(buffer);
				if (count <= 0)
				{
					break;
				}
				out.write(buffer, 0, count);
			}
			// The caller's stream is closed here, and any exception yields null.
			in.close();
			return out.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] readFileBytes(String path)
	{
		try
		{
			// A missing or unreadable file yields null.
			return readAllBytes(new FileInputStream(new File(path)));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
