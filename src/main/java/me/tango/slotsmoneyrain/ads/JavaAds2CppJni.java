/*
 * Declares static native methods linking the Java advertising code with native code. The
 * increaseFeqCap methods report a shown ad for each network. The getKConfig methods return that
 * network's app, zone, unit or signature identifiers from native configuration. The last five
 * report ad playback events. Every method is static native, so the native library must be loaded
 * before any of them is called.
 */
package me.tango.slotsmoneyrain.ads;

public class JavaAds2CppJni {
	public static native void increaseFeqCapHyprMX();
	public static native void increaseFeqCapAdColony();
	public static native void increaseFeqCapChartboost();
	public static native void increaseFeqCapApplovin();
	public static native void increaseFeqCapApplovinDisplayAd();
	public static native void increaseFeqCapVungle();
	public static native String getKConfigAdmobIAPUnitID();
	public static native String getKConfigAdmobUnitID();
	public static native String getKConfigAdColonyAmazonZoneID();
	public static native String getKConfigAdColonyAmazonAppID();
	public static native String getKConfigAdColonyAndroidZoneID();
	public static native String getKConfigAdColonyAndroidAppID();
	public static native String getKConfigChartboostAmazonAppID();
	public static native String getKConfigChartboostAmazonAppSign();
	public static native String getKConfigChartboostAndroidAppID();
	public static native String getKConfigChartboostAndroidAppSign();
	public static native String getKConfigHyprMXAndroidDistID();
	public static native String getKConfigHyprMXAndroidPropID();
	public static native String getKConfigNendAndroidAppID();
	public static native String getKConfigVungleID();
	public static native String getKConfigUnityAndroidID();
	/**
	 * onStarted through onNoInventory report playback outcomes and name no network.
	 */
	public static native void onStarted();
	public static native void onFinish();
	public static native void onAbort();
	public static native void onError();
	public static native void onNoInventory();
}
