/*
 * Parses Play's purchase data JSON once, in the constructor, and keeps the raw JSON and the
 * signature unchanged, so they can be verified or sent on exactly as received.
 */
package me.tango.slotsmoneyrain.GooglePlayBillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: its purchase data JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    /**
     * A missing productId throws JSONException, so no Purchase exists without a SKU. A missing
     * purchaseToken becomes an empty string, which consumeAsync would then send to Play as the
     * token.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        // Null when the purchase carries no payload.
        mDeveloperPayload = o.optString("developerPayload", null);
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
