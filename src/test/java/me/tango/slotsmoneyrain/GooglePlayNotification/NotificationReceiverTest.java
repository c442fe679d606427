/*
 * Tests the push receiver through broadcasts. receive sends the push action to this app's package
 * with a message type and text, then idles the main looper so the receiver has run before anything
 * is asserted. A plain gcm message should be posted under NotificationReceiver.NOTIFICATION_ID,
 * and its content intent should open MoneyMainActivity with the text, which the activity passes on
 * as a remote notification. Send-error and deleted messages must post nothing.
 */
package me.tango.slotsmoneyrain.GooglePlayNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.tango.slotsmoneyrain.MoneyMainActivity;
import me.tango.slotsmoneyrain.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void receive(String messageType, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message_type", messageType).putExtra("message", message));
        // Robolectric delivers broadcasts on the main looper, so without idling the receiver would
        // not yet have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageIsPostedAndOpensTheGameWithIt() {
        receive("gcm", "The jackpot is growing");

        Notification posted = shadowOf(manager).getNotification(NotificationReceiver.NOTIFICATION_ID);
        assertEquals("The jackpot is growing", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        // Building the activity from the saved intent runs onCreate, which hands the
        // remoteNotification extra to the native side.
        Robolectric.buildActivity(MoneyMainActivity.class, opens).setup();
        assertNotNull(NativeCalls.find("trackRemoteNotification(The jackpot is growing)"));
    }

    @Test
    public void sendErrorAndDeletedMessagesAreDropped() {
        receive(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "lost");
        receive(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "lost");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
