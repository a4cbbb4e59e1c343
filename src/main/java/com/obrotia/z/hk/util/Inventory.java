/*
 * Maps product ids to owned purchases whose signatures verified. Filled only by IabHelper within
 * the package, and a second purchase with the same product id replaces the first.
 */
package com.obrotia.z.hk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases whose signatures verified, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
