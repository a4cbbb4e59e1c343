/*
 * Parses a purchase JSON once, keeping the exact text along with its productId and purchaseToken.
 * The constructor throws JSONException when either field is missing. The token getter is
 * package-private, so only consumeAsync uses it.
 */
package com.obrotia.z.hk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play Store reports it: the purchase JSON, its product id and the token that
 * consumes it.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;

    Purchase(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSku = json.getString("productId");
        mToken = json.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
