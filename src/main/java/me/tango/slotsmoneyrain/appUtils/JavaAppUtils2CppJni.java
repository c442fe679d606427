/*
 * Native hooks for memory warnings, exit and promo codes, plus two configuration string getters.
 */
package me.tango.slotsmoneyrain.appUtils;

public class JavaAppUtils2CppJni {
	public static native void doReceiveMemoryWarning();
	public static native void doExit();
	public static native void setPromoCodeQuery(String promoCodeArrayRaw);
	public static native String getkConfigFBFanPageID();
	public static native String getKConfigDeviceManufacturerAmazon();
}
