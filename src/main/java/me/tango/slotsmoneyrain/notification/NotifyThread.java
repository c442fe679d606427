/*
 * Waits on its own thread until an absolute epoch time in milliseconds, then posts a local
 * notification carrying the message that opens MoneyMainActivity. run re-reads the clock on every
 * pass. It sleeps in steps of at most 300000 ms, then one final sleep for the remainder. An
 * interrupt during any sleep ends the thread with no notification, which is how NotifyService
 * cancels pending notifications.
 */
package me.tango.slotsmoneyrain.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import me.tango.slotsmoneyrain.MoneyMainActivity;
import me.tango.slotsmoneyrain.R;

public class NotifyThread implements Runnable {
	private Context _context;
	private long _timeInterval;
	private String _msg;
	
	public NotifyThread(Context c, String msg, long timeInterval) {
		_context = c;
		_msg = msg;
		_timeInterval = timeInterval;
	}
	
	@Override
	public void run() {
		long timeDiff;
		do {
			Log.i("MoneyMainActivity", "notifyService in thread:" + _msg + " sec:" + _timeInterval);
			// A target of zero or less returns immediately without posting.
			if ( _timeInterval <= 0 ) return;
			java.util.Date date = new java.util.Date();
			timeDiff = _timeInterval - date.getTime();
			
			Log.i("NotifyService", "now ts:" + date.getTime() + " timeDiff:" + timeDiff);
			
			try {
				// 30 * 10000 is 300000 ms, five minutes. For example, 700000 ms left sleeps
				// 300000, then 300000 again, then the final branch sleeps the remaining 100000.
				// The continue jumps to the while test, which passes because timeDiff is still
				// positive.
				if ( timeDiff >= 30 * 10000 ) {
					Thread.sleep(30 * 10000);
					continue;
				}
				else if ( timeDiff < 1000 ) {
					// Under a second left: keep looping until the time is reached
					continue;
				}
				else
					Thread.sleep(timeDiff);
			} catch (InterruptedException e) {
				// Reached when NotifyService.removeAllNotification interrupts the sleep.
				Log.i("NotifyService", "i'm dead");
				return;
			}
		} while (timeDiff > 0);

		// Reached only after a pass recomputes timeDiff as zero or less; after the final sleep the
		// loop runs once more to recompute it.
		showNotification(_msg);
	}
	
	private void showNotification(String msg) {
		Log.i("MoneyMainActivity", "notifyService create dialog");
		
		NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
		notiStyle.bigText(msg);
		
		// Uses the app's icon drawable, scaled to the platform's large-icon dimensions.
		Bitmap largeicon = BitmapFactory.decodeResource(_context.getResources(), R.drawable.icon);
		int height = (int) _context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int) _context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(_context)
		        .setSmallIcon(R.drawable.icon)
		        .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false))
		        .setContentTitle(_context.getText(R.string.app_name))
		        .setContentText(msg)
		        .setAutoCancel(true)
		        .setStyle(notiStyle);
		Intent resultIntent = new Intent(_context, MoneyMainActivity.class);
		resultIntent.putExtra("localNotification", msg);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by the newest message.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    _context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = (int) new java.util.Date().getTime() / 1000;
		// Unlike the fixed id of remote notifications, this id varies with the current time, so
		// local notifications posted at different moments need not replace one another.
		mNotificationManager.notify(mId, mBuilder.build());
	}

}
