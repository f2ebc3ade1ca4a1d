/*
 * Handles each push intent handed over by a wakeful receiver on an IntentService worker thread. It
 * asks the messaging library for the message type, logs send errors and deletions, and turns
 * regular messages into a PushMessage. Messages with non-empty text become a system notification
 * whose tap opens StartActivity with the message attached. The wakeful intent is completed at the
 * end of every call, including ones with empty extras or an unrecognised type.
 */
package kr.co.velvelor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushNotificationService extends IntentService
{
    private NotificationManager notificationManager;

    public PushNotificationService()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    private void handlePushMessage(PushMessage pushMessage)
    {
        String text = pushMessage.getMessage();
        if (text != null && text.length() != 0)
        {
            // Only a default case exists, so every type gets the same notification.
            switch(pushMessage.type)
            {
                default:
                    showNotification(pushMessage, text);
                    break;
            }
        }
    }

    private void showNotification(PushMessage pushMessage, String text)
    {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("GCMDATA", pushMessage);
        intent.putExtra("fromWhere", "feedNotification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens with the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder mBuilder;
        androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle;

        bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        mBuilder = new androidx.core.app.NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(VelveLorApp.instance.getString(R.string.app_name));
        mBuilder.setStyle(bigTextStyle);
        // Auto-cancel dismisses the notification when it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(text);
        mBuilder.setContentIntent(pendingIntent);


        Notification notification = mBuilder.build();
        // The fixed id 1 means each new push replaces the previous notification rather than
        // stacking.
        notificationManager.notify(1, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // An intent with empty extras is ignored, but the wake lock is still released below.
        if (!extras.isEmpty())
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                Log.d("MESSAGE_TYPE_SEND_ERROR", "Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                Log.d("MESSAGE_TYPE_DELETED", "Deleted messages on server: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // fromBundle returns null only when decoding fails, and then nothing is shown.
                PushMessage pushMessage = PushMessage.fromBundle(extras);
                if (pushMessage != null)
                {
                    handlePushMessage(pushMessage);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
