/*
 * Reads the calls made to the native side from the NativeGame log tag. find scans the whole log,
 * so a test that expects a later call with the same prefix clears ShadowLog first. await idles the
 * main looper between checks so callbacks posted from background threads get to run.
 */
package me.tango.slotsmoneyrain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

/**
 * What the native stand-in was handed, read from its log: each call is logged as "name(argument)".
 */
public final class NativeCalls {
    private NativeCalls() {
    }

    /** The first logged call that starts with prefix, or null. */
    public static String find(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGame")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /** Runs the main looper until a call that starts with prefix is logged, for ten seconds at most. */
    public static String await(String prefix) throws InterruptedException {
        // When time runs out the last find returns null, so the caller's assertNotNull fails.
        long end = System.currentTimeMillis() + 10000;
        while (find(prefix) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return find(prefix);
    }
}
