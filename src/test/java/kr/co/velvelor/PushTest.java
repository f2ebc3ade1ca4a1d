/*
 * Tests push delivery by two routes: the receiver-and-service route, and the listener service.
 * receive sends an ordered RECEIVE broadcast to the app. It expects the receiver to start
 * PushNotificationService while holding a wake lock, runs the service's handleIntent directly,
 * then checks that the lock was released. It returns notification 1, or null if nothing was
 * posted. Message texts are URL-encoded, and the assertions show '+' and %XX decoded.
 * GCMListenerService keeps its recent messages in a static field, which is cleared before each
 * test.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class PushTest {

    /**
     * The action the device delivers pushes with; both routes use it.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private VelveLorApp app;
    private NotificationManager notifications;

    @Before
    public void device() {
        app = Host.startApp();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The listener keeps history in a static field across service instances, so a leftover
        // list would change the inbox lines.
        GCMListenerService.recentMessages = null;
    }

    /** Delivers a message as the device does: the receiver, then the service it starts. */
    private Notification receive(String type, String msg) {
        // Package and category are both set to the app's package so the broadcast reaches the
        // app's receiver; message_type is left off for a plain message.
        Intent message = new Intent(RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName()).putExtra("msg", msg);
        if (type != null) {
            message.putExtra("message_type", type);
        }
        app.sendOrderedBroadcast(message, null);
        Host.waitUntil(() -> true);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), service.getComponent().getClassName());
        // The lock must be held from the receiver until the service has run, and released
        // afterwards; a lock left held would keep the device awake.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(PushNotificationService.class, service).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void receiverPostsTheDecodedMessage() {
        // %20 and '+' become spaces, %21 becomes '!', and the remaining percent bytes decode as
        // UTF-8 into the Korean text in the assertion.
        Notification notification = receive(null, "Hello%20World%21+%EC%95%88%EB%85%95");
        assertEquals("VelveLor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello World! 안녕", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens StartActivity carrying the decoded message as a PushMessage under GCMDATA.
        assertEquals("Hello World! 안녕", ((PushMessage) tap.getParcelableExtra("GCMDATA")).getMessage());
    }

    @Test
    public void errorsDeletionsAndEmptyTextsPostNothing() {
        // send_error, deleted_messages and an empty text each post nothing, yet each still starts
        // the service and releases the lock.
        assertNull(receive("send_error", "oops"));
        assertNull(receive("deleted_messages", "3"));
        assertNull(receive("gcm", ""));
    }

    @Test
    public void listenerServiceShowsTheTwoNewestAndCountsTheRest() {
        for (String msg : new String[] { "first", "second%21", "third+one" }) {
            Intent message = new Intent(RECEIVE).putExtra("from", "871234567890").putExtra("msg", msg);
            // Each message goes to a new service instance, so only the static history ties them
            // together.
            Robolectric.buildService(GCMListenerService.class, message).create().startCommand(0, 1);
        }
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("third one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // With three messages, the two newest are listed newest first and the third is counted as
        // "and 1 more messages"; the main text is the newest.
        assertArrayEquals(new String[] { "third one", "second!", "and 1 more messages" },
                java.util.Arrays.stream(lines).map(CharSequence::toString).toArray());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
