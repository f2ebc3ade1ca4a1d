/*
 * Carries a push notification's type and text, built from the push payload bundle and passed
 * between components as a Parcelable intent extra.
 */
package kr.co.velvelor;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PushMessage implements Parcelable
{
	public int type = 0;
	public String message = null;

	public String getMessage()
	{
		return message;
	}

	public PushMessage()
	{
	}

	public PushMessage(Parcel in)
	{
		type = in.readInt();
		message = in.readString();
	}

	public static PushMessage fromBundle(Bundle bundle)
	{
		try
		{
			PushMessage pushMessage = new PushMessage();
			// A missing or non-int "type" entry yields 0.
			pushMessage.type = bundle.getInt("type");
			// The text arrives URL-encoded, e.g. "Hi%20there+all" decodes to "Hi there all"; the
			// method returns null only if UTF-8 is unsupported.
			pushMessage.message = URLDecoder.decode(bundle.getString("msg"), "UTF-8");
			return pushMessage;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order must match the Parcel constructor, which reads the int and then the string.
		dest.writeInt(type);
		dest.writeString(message);
	}

	public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>()
	{
		public PushMessage createFromParcel(Parcel in)
		{
			return new PushMessage(in);
		}

		public PushMessage[] newArray(int size)
		{
			return new PushMessage[size];
		}
	};

}
