package jp.android.trivialdrive.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the Play billing client (see IabHelper): the owned purchases by sku.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
