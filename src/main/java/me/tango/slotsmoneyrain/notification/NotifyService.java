/*
 * Bound, sticky service that restores scheduled local notifications from the "notification_array"
 * shared preferences when it is created. Entries are stored as a count under notification_size
 * plus indexed notification_msg_N and notification_time_N keys. Each future entry gets its own
 * NotifyThread, tracked in _allThread so removeAllNotification, also run from onDestroy, can
 * interrupt them. Clients in the same process reach the instance through LocalBinder.
 */
package me.tango.slotsmoneyrain.notification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class NotifyService extends Service {
	private NotificationManager mNM;
	// Unique Identification Number for the Notification.
	private int NOTIFICATION = 101;
	/**
	 * Holds every thread started by setNotification until removeAllNotification interrupts and
	 * clears them.
	 */
	private ArrayList<Thread> _allThread = new ArrayList<Thread>();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public NotifyService getService() {
			return NotifyService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.i("MoneyMainActivity", "notifyService oncreate");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		SharedPreferences notification = getSharedPreferences("notification_array", Context.MODE_MULTI_PROCESS);
		// Defaults to 0, so with nothing saved the loop schedules nothing.
		int i = notification.getInt("notification_size", 0);

		for (int j = 0; j < i; j++) {
			String key = "notification_msg_" + j;
			// A missing entry reads as an empty message and time 0, which is in the past and so is
			// skipped by setNotification.
			String msg = notification.getString(key, "");
			key = "notification_time_" + j;
			long time = notification.getLong(key, 0);

			// Any failure is swallowed so the remaining entries are still scheduled.
			try {
				setNotification(msg, time);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MoneyMainActivity", "notifyService service start");
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then reloads the saved entries.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onDestroy() {
		removeAllNotification();

		Log.i("MoneyMainActivity", "notifyService service destroy");
	}

	public void setNotification(String message, long timeInterval) throws Exception {
		java.util.Date date = new java.util.Date();
		// timeInterval is an absolute epoch time in milliseconds, not a delay: now plus 60000
		// gives 60000 and starts a thread, while a past time starts nothing.
		long timeDiff = timeInterval - date.getTime();
		if (timeDiff > 0) {
			Log.i("MoneyMainActivity", "notifyService call start thread");
			NotifyThread notifyThread = new NotifyThread(this, message, timeInterval);
			Thread thread = new Thread(notifyThread);
			_allThread.add(thread);
			thread.start();
		}
	}
	
	public void removeAllNotification() {
		Log.i("MoneyMainActivity", "notifyService remove all");
		for (int i=0 ;i < _allThread.size(); i++) {
			Thread t = _allThread.get(i);
			// Interrupting wakes a sleeping NotifyThread, which then returns without posting.
			t.interrupt();
		}
		_allThread.clear();
	}
}
