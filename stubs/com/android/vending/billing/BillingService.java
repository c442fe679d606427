package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (in-app billing v3), which is not on this machine. It
 * answers unpaid: billing is supported, it sells only the SKUs that its caller puts in its
 * catalogue, it owns no purchase until its caller's own call says so, and it signs nothing.
 */
public class BillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	// Purchase data of each owned purchase, by purchase token.
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

	public BillingService(Context context) {
		mContext = context;
	}

	public void putProduct(String sku, String price) {
		mCatalogue.put(sku, price);
	}

	/** Owns a purchase of sku and returns its purchase data; a null payload is left out of it. */
	public String own(String sku, String developerPayload) {
		String token = UUID.randomUUID().toString();
		// This purchase data lacks the orderId, packageName, purchaseTime and purchaseState fields
		// that Play includes.
		String purchaseData = json("productId", sku, "purchaseToken", token, "developerPayload", developerPayload);
		mOwned.put(token, purchaseData);
		return purchaseData;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Ignores apiVersion and type, whereas Play answers according to the API version and item
		// type it supports.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				// Each entry holds only productId, type and price, whereas Play also gives title,
				// description and price_currency_code.
				details.add(json("productId", sku, "type", type, "price", mCatalogue.get(sku)));
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(RESULT_OK);
		// Ignores type and continuationToken, and sends no INAPP_PURCHASE_ITEM_LIST, which Play
		// also returns with the SKUs.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwned.size(), "")));
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	// What the app never calls is not served.
	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return response(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return response(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return response(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return RESULT_BILLING_UNAVAILABLE;
	}

	private static Bundle response(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	private static String json(String... namesAndValues) {
		Map<String, String> object = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				object.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return new JSONObject(object).toString();
	}
}
