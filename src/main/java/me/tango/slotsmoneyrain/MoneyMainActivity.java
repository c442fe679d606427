/*
 * Launch activity of the game. The static block loads the native library once, when the class is
 * first loaded, before any JNI call such as the notification tracking in onCreate. onCreate
 * creates the IAPGooglePlay singleton with this activity, starts NotifyService and passes the
 * localNotification and remoteNotification extras of the launch Intent to the native side.
 * onActivityResult forwards every result to that singleton, which is how a purchase flow learns
 * its outcome.
 */
package me.tango.slotsmoneyrain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.tango.slotsmoneyrain.GooglePlayBilling.IAPGooglePlay;
import me.tango.slotsmoneyrain.appUtils.JavaStatsTracker2CppJni;
import me.tango.slotsmoneyrain.notification.NotifyService;

/**
 * The launcher. Loads the native game library, creates the in-app billing helper, starts
 * NotifyService and hands the text of a tapped notification to the native side.
 */
public class MoneyMainActivity extends Activity {

    static {
        System.loadLibrary("game");
    }

    /**
     * Only logs the breadcrumb under this activity's tag.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i("MoneyMainActivity", "breadcrumb: " + breadcrumb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IAPGooglePlay.getInstance(this);
        startService(new Intent(this, NotifyService.class));

        Intent intent = getIntent();
        if (intent.hasExtra("localNotification")) {
            JavaStatsTracker2CppJni.trackLocalNotification(intent.getStringExtra("localNotification"));
        }
        if (intent.hasExtra("remoteNotification")) {
            JavaStatsTracker2CppJni.trackRemoteNotification(intent.getStringExtra("remoteNotification"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IAPGooglePlay.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
