/*
 * Tests NotifyService's scheduling. Notifications come both from a SharedPreferences store written
 * before the service is created and from setNotification, and each must be posted at its time with
 * the app name as title, while one whose time has passed never is. awaitPosted polls the shadow
 * NotificationManager by message text, because posting follows the service's own timing rather
 * than a looper the test drives. A service destroyed before the due times must post nothing.
 */
package me.tango.slotsmoneyrain.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import me.tango.slotsmoneyrain.MoneyMainActivity;
import me.tango.slotsmoneyrain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // Stores one notification in the layout that NotifyService reads.
    private void store(String message, long time) {
        // Layout: notification_size counts entries, and msg_i and time_i hold entry i from 0. For
        // example, two calls write index 0 with size 1, then index 1 with size 2. commit writes
        // synchronously, so the entry exists before the service is created.
        SharedPreferences stored = app.getSharedPreferences("notification_array", Context.MODE_MULTI_PROCESS);
        int size = stored.getInt("notification_size", 0);
        stored.edit().putString("notification_msg_" + size, message).putLong("notification_time_" + size, time)
                .putInt("notification_size", size + 1).commit();
    }

    /**
     * Returns null once millis have passed; with 0 the do-while still checks once.
     */
    private Notification awaitPosted(String message, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (message.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                    return notification;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void storedAndSetNotificationsPostAtTheirTimeAndPastOnesNever() throws Exception {
        long now = System.currentTimeMillis();
        // Due 1.2 s and 2.2 s from now, with one already 1 s in the past.
        store("Your daily bonus is here", now + 1200);
        store("Too late", now - 1000);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        service.setNotification("Free spins unlocked", now + 2200);

        Notification stored = awaitPosted("Your daily bonus is here", 5000);
        assertNotNull(stored);
        assertEquals(app.getString(R.string.app_name), stored.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(awaitPosted("Free spins unlocked", 5000));
        // Checked last, after the later notification has posted, so the past one had its chance to
        // be posted and must not have been.
        assertNull(awaitPosted("Too late", 0));
        // Both share one PendingIntent, so the newest message is the one that opens the game.
        Intent opens = shadowOf(stored.contentIntent).getSavedIntent();
        assertEquals(MoneyMainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Free spins unlocked", opens.getStringExtra("localNotification"));
    }

    @Test
    public void destroyedServicePostsNothing() throws Exception {
        long now = System.currentTimeMillis();
        store("Your daily bonus is here", now + 1200);
        ServiceController<NotifyService> controller = Robolectric.buildService(NotifyService.class).create();
        controller.get().setNotification("Free spins unlocked", now + 1200);

        // Destroyed before the first due time of 1.2 s; the 2 s sleep runs past both due times.
        controller.destroy();
        Thread.sleep(2000);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
