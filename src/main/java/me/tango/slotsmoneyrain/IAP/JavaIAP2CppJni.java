/*
 * Declares static native methods through which the Java purchase code reports failed or completed
 * transactions and loaded product data to native code, and reads store app IDs, verification URLs
 * and public keys from it. Calling any of them requires the native library to be loaded first.
 */
package me.tango.slotsmoneyrain.IAP;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class JavaIAP2CppJni {
	public static native void failedTransaction(int errorCode);
	public static native void completeTransaction(String productIdentifier);
	/**
	 * Product data is passed as a map of string-keyed inner maps whose entries keep insertion
	 * order.
	 */
	public static native void iapLoaded(HashMap<String, LinkedHashMap<String,String>> array);
	public static native void AdIAPcompleteTransaction(String productIdentifier);
	public static native String getGooglePlayAppID();
	public static native String getGooglePlayVerificationURL();
	public static native String getAmazonAppID();
	public static native String getAmazonVerificationURL();
	public static native String getGooglePlayPublicKey();
	public static native String getAmazonPublicKey();
}
