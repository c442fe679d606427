package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves: the
 * message type of a received GCM broadcast, read from its "message_type" extra.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	public String getMessageType(Intent intent) {
		// A missing extra gives null here, whereas Play services returns "gcm" for plain messages.
		return intent.getStringExtra("message_type");
	}
}
