package com.google.android.gms.ads.purchase;

import android.content.Intent;

/**
 * Stand-in for the Google Mobile Ads in-app purchase result, which no registry here serves; the
 * ads SDK hands one to the app when a purchase started from an ad ends.
 */
public interface InAppPurchaseResult {
	int getResultCode();

	String getProductId();

	Intent getPurchaseData();

	void finishPurchase();
}
