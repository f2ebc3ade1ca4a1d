/*
 * Turns incoming GCM push messages into a single status bar notification that opens StartActivity.
 * onMessageReceived parses the bundle with PushMessage and passes any non-null text to
 * showNotification. showNotification appends the text to the static recentMessages list and
 * rebuilds notification id 1 from that list, so each message replaces the previous notification.
 */
package kr.co.velvelor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class GCMListenerService extends com.google.android.gms.gcm.GcmListenerService  {

    private NotificationManager notificationManager;

    /**
     * Static and never cleared in this class, so it keeps every message received while the process
     * lives.
     */
    public static ArrayList<String> recentMessages = null;

    private void showNotification(String message) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("fromWhere", "feedNotification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);



        androidx.core.app.NotificationCompat.Builder mBuilder =
                new androidx.core.app.NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        mBuilder.setStyle(bigStyle);

        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(message);

        if(recentMessages == null) {
            recentMessages = new ArrayList<String>();
        }

        recentMessages.add(message);

        androidx.core.app.NotificationCompat.InboxStyle inboxStyle = new androidx.core.app.NotificationCompat.InboxStyle();
        // Lists the newest messages first and, at the third entry, adds a summary line instead.
        // For example, with five messages it shows messages 5 and 4, then a line carrying the
        // count 3.
        for(int idx=0; idx < recentMessages.size(); idx++) {
            if(idx == 2) {
                inboxStyle.addLine( getApplicationContext().getString(R.string.moregcm1) + " " + String.valueOf(recentMessages.size() - 2) +" " + getApplicationContext().getString(R.string.moregcm2));
                break;
            }
            inboxStyle.addLine(recentMessages.get(recentMessages.size() -1 - idx));
        }


        // A builder holds one style, so this inbox style replaces the big text style set above.
        mBuilder.setStyle(inboxStyle);

        mBuilder.setContentIntent(pendingIntent);
        // The fixed id 1 makes each call update the same notification.
        notificationManager.notify(1, mBuilder.build());
    }

    @Override
    public void onMessageReceived(String senderId, Bundle data) {
        PushMessage message = PushMessage.fromBundle(data);
        String text = message.getMessage();

        if(text != null) {
            showNotification(text);
        }
    }
}
