/*
 * Checks the launcher's start-up. Launched with a localNotification extra, the activity must hand
 * the text to the native side, start NotifyService and leave an IAPGooglePlay instance to which
 * its activity results are forwarded.
 */
package me.tango.slotsmoneyrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import me.tango.slotsmoneyrain.GooglePlayBilling.IAPGooglePlay;
import me.tango.slotsmoneyrain.notification.NotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MoneyMainActivityTest {

    @Test
    public void startHandsLocalNotificationToNativeSideAndStartsNotifyService() {
        // Cleared so the instance checked below is the one this test's activity creates.
        IAPGooglePlay._instance = null;
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MoneyMainActivity.class)
                .putExtra("localNotification", "Your free spins are ready");

        MoneyMainActivity activity = Robolectric.buildActivity(MoneyMainActivity.class, launch).setup().get();

        assertNotNull(NativeCalls.find("trackLocalNotification(Your free spins are ready)"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
        // As the device would, the started service is created.
        Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);

        // IAPGooglePlay belongs to the activity, which hands it its results.
        assertNotNull(IAPGooglePlay.getInstance());
        // Request code 1 with null data. IAPGooglePlay is expected to log under the activity's tag
        // that it did not handle the result, which proves the activity forwarded it.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        boolean forwarded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoneyMainActivity")) {
            forwarded |= item.msg.endsWith("android IAP onActivityResult no handled.");
        }
        assertTrue(forwarded);
    }
}
