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
	 * Returns a power of two, 1 when both sides already fit. Example: 4000x3000 into 500x500 loops
	 * to 4, then doubles to 8, giving 500x375.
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

			// The final doubling can take one side below the requested size.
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
			// Quality 60 only affects JPEG; PNG is lossless and ignores it. Returns an empty
			// string on any failure.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, stream);
			byte[] imageByteArray = stream.toByteArray();
			// DEFAULT inserts line breaks into the encoded text.
			res = Base64.encodeToString(imageByteArray, Base64.DEFAULT);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return (res);
	}

	public static String getDocumentsDir()
	{
		// External app storage only when mounted and non-removable, else internal; the Documents
		// folder is not created here.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				!Environment.isExternalStorageRemovable() ? appContext.getExternalFilesDir(null) :
				appContext.getFilesDir();
		return dir.getPath() + "/Documents";
	}

	public static String getLanguage2()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getStringRes(int paramInt)
	{
		return appContext.getResources().getString(paramInt);
	}

	/**
	 * Must run before any preference or resource helper, all of which use these fields.
	 */
	public static void init(Context paramContext, String paramString)
	{
		appContext = paramContext;
		prefsName = paramString;
	}

	public static String getSavedLanguage()
	{
		// A missing or empty "lang" falls back to the system language code.
		String str = getPref("lang", "");
		if (TextUtils.isEmpty(str))
		{
			str = AppUtils.getLanguage2();
		}
		return str;
	}

	public static String getPref(String paramString)
	{
		return getPref(paramString, null);
	}

	public static String getPref(String paramString1, String paramString2)
	{
		return appContext.getSharedPreferences(prefsName, 0).getString(paramString1, paramString2);
	}

	/**
	 * Argument order is value first, then key.
	 */
	public static void putPref(String paramString1, String paramString2)
	{
		SharedPreferences.Editor localEditor = appContext.getSharedPreferences(prefsName, 0).edit();
		localEditor.putString(paramString2, paramString1);
		localEditor.commit();
	}

	/**
	 * 加载asset目录下的图片
	 * 
	 * @param paramString
	 *            图片路径
	 */
	public static Drawable loadAssetDrawable(String paramString)
	{
		try
		{
			InputStream localInputStream = appContext.getAssets().open(paramString);
			Drawable localDrawable = Drawable.createFromStream(localInputStream, null);
			localInputStream.close();
			return localDrawable;
		} catch (IOException localIOException)
		{
			localIOException.printStackTrace();
		}
		return null;
	}

	/**
	 * Closes the stream only on success; returns null if any read fails.
	 */
	public static byte[] readAllBytes(InputStream paramInputStream)
	{
		try
		{
			BufferedInputStream localBufferedInputStream = new BufferedInputStream(paramInputStream);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			byte[] arrayOfByte = new byte[8192];
			while (true)
			{
				int i = localBufferedInputStream.read(arrayOfByte);
				if (i <= 0)
				{
					break;
				}
				localByteArrayOutputStream.write(arrayOfByte, 0, i);
			}
			paramInputStream.close();
			return localByteArrayOutputStream.toByteArray();
		} catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return null;
	}

	/**
	 * Null when the file cannot be opened or read.
	 */
	public static byte[] readFileBytes(String paramString)
	{
		try
		{
			byte[] arrayOfByte = readAllBytes(new FileInputStream(new File(paramString)));
			return arrayOfByte;
		} catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return null;
	}
}
