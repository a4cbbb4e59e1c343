/*
 * Stand-in for the Play Store's billing service, answering unpaid: it supports API 3 "inapp",
 * knows no product and owns nothing until a test's own call adds one, and signs nothing with the
 * developer's key. Its purchase screen is the host's: the host delivers that screen's result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>(); // token -> sku

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String price) throws JSONException {
        // Each entry holds only productId, type and price, whereas the Play Store's SKU details
        // also carry fields such as title, description and price_amount_micros.
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
    }

    public synchronized void addPurchase(String sku, String token) {
        owned.put(token, sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsValue(sku)) {
            return response(7);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // continuationToken is ignored and every owned purchase comes back in one answer, whereas
        // the Play Store may split a long list and return INAPP_CONTINUATION_TOKEN.
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            skus.add(purchase.getValue());
            try {
                data.add(new JSONObject().put("productId", purchase.getValue()).put("purchaseToken", purchase.getKey())
                        .put("packageName", packageName).put("purchaseState", 0).toString());
            } catch (JSONException e) {
                return response(6);
            }
            signatures.add("");
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
