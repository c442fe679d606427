/*
 * Native callbacks for the left and right buttons of an alert dialog.
 */
package me.tango.slotsmoneyrain.alertDialog;

public class JavaAlertView2CppJni {
	public static native void doLeftButton();
	public static native void doRightButton();
}
