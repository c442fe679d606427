/*
 * Native methods that record notifications, uncaught exceptions and completed transactions by
 * name.
 */
package me.tango.slotsmoneyrain.appUtils;

public class JavaStatsTracker2CppJni {
	public static native void trackRemoteNotification(String message);
	public static native void trackLocalNotification(String message);
	public static native void trackUncaughtException();
	public static native void trackTxnComplete(String name);
}
