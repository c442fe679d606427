/*
 * Turns incoming Google Cloud Messaging broadcasts into a system notification that opens
 * MoneyMainActivity. onReceive asks GoogleCloudMessaging for the message type, stores the context
 * in ctx, and passes the "message" extra to sendNotification unless the type is a send error or a
 * deleted notice. sendNotification reads ctx instead of taking a parameter, so onReceive must set
 * ctx before calling it.
 */
package me.tango.slotsmoneyrain.GooglePlayNotification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.tango.slotsmoneyrain.MoneyMainActivity;

public class NotificationReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Must come before sendNotification, which builds every resource, service and intent
		// lookup from this field.
		ctx = context;

		// Any message type other than send-error or deleted is treated as a displayable message.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			sendNotification(intent.getExtras().getString("message"));
		}
		// Reported as OK whether or not a notification was posted.
		setResultCode(Activity.RESULT_OK);
	}

	// Put the message into a notification and post it.
	private NotificationManager mNotificationManager;

	private void sendNotification(String msg) {
		Log.i("MoneyMainActivity", "Remote notifyService create dialog");
		ApplicationInfo ai = ctx.getApplicationInfo();
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(ctx, MoneyMainActivity.class);
		notificationIntent.putExtra("remoteNotification", msg);

		NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
		notiStyle.bigText(msg);

		// The large icon is the app's own icon, scaled to the platform's large-icon width and
		// height.
		Bitmap largeicon = BitmapFactory.decodeResource(ctx.getResources(), ai.icon);
		int height = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(ai.icon).setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false)).setContentTitle(ctx.getPackageManager().getApplicationLabel(ai)).setContentText(msg).setAutoCancel(true).setStyle(notiStyle);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MoneyMainActivity,
		// replacing its extras with this message.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// The fixed id 1 makes each new remote message replace the previous one rather than stack.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
