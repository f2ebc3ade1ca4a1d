package kr.co.velvelor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify the service that will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				PushNotificationService.class.getName());
		// Start the service with the redirected intent.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
