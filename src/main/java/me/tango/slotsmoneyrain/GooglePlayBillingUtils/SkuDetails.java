/*
 * Reads a product's details from Play's JSON. A missing productId throws JSONException; a missing
 * price becomes an empty string, and a present price is kept as given, e.g. "$0.99".
 */
package me.tango.slotsmoneyrain.GooglePlayBillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Play lists them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
