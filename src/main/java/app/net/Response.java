/*
 * Carries the cached flag that NetworkDispatcher sets on responses built from cache hits. One
 * constructor takes a bitmap and the other raw bytes.
 */
package app.net;

import android.graphics.Bitmap;

import java.util.Map;

public class Response
{

	public boolean cached;

	Response(int errCode, Map<String, String> headers, Map<String, String> data, Bitmap bitmap)
	{

	}

	Response(int errCode, Map<String, String> headers, Map<String, String> data, byte[] byteData)
	{

	}


}
