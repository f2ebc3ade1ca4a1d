package kr.co.velvelor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class GCMListenerService extends e.c.a.a.e.a  {

    private NotificationManager notificationManager;

    public static ArrayList<String> recentMessages = null;

    private void showNotification(String message) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("fromWhere", "feedNotification");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);



        androidx.core.app.h_2.d_2 mBuilder =
                new androidx.core.app.h_2.d_2(this);
        mBuilder.e(R.mipmap.ic_launcher);
        mBuilder.b(getApplicationContext().getString(R.string.app_name));
        androidx.core.app.h_2.c_2 bigStyle = new androidx.core.app.h_2.c_2();
        bigStyle.a(message);
        mBuilder.a(bigStyle);

        mBuilder.a(true);
        mBuilder.a((CharSequence) message);

        if(recentMessages == null) {
            recentMessages = new ArrayList<String>();
        }

        recentMessages.add(message);

        androidx.core.app.h_2.e_2 inboxStyle = new androidx.core.app.h_2.e_2();
        for(int idx=0; idx < recentMessages.size(); idx++) {
            if(idx == 2) {
                inboxStyle.a( getApplicationContext().getString(R.string.moregcm1) + " " + String.valueOf(recentMessages.size() - 2) +" " + getApplicationContext().getString(R.string.moregcm2));
                break;
            }
            inboxStyle.a(recentMessages.get(recentMessages.size() -1 - idx));
        }


        mBuilder.a(inboxStyle);

        mBuilder.a(pendingIntent);
        notificationManager.notify(1, mBuilder.a());
    }

    @Override
    public void a(String senderId, Bundle data) {
        PushMessage message = PushMessage.fromBundle(data);
        String text = message.getMessage();

        if(text != null) {
            showNotification(text);
        }
    }
}
