/*
 * Answers every call at once, on the caller's thread, with no billing service behind it. Purchases
 * live in the static owned map, keyed by sku, and handleActivityResult adds to it while
 * consumeAsync removes from it. launchPurchaseFlow records the sku, payload and listener, and only
 * a result carrying the same request code uses them, once.
 */
package jp.android.trivialdrive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play billing store client (the store can't be had here), with only what the
 * billing plugin calls. Set-up always succeeds and no key is checked. The store takes no payment:
 * a purchase fails and nothing is owned, unless a test sets storePays itself.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ACTION_PURCHASE = "jp.android.trivialdrive.util.PURCHASE";

    /** Whether the store takes payment; only a test's own call sets it. */
    public static boolean storePays = false;
    /** The owned purchases by sku, as the store keeps them. */
    public static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private static final String TAG = "IabHelper";
    private boolean mDebugLog;
    private int mRequestCode;
    private String mPurchasingSku;
    private String mExtraData;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored, unlike the sample's IabHelper, which verifies purchase signatures with
     * it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Reports success at once without connecting to any billing service.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            Purchase purchase = owned.get(sku);
            if (purchase != null) {
                inventory.addPurchase(purchase);
            }
        }
        logDebug("queryInventory " + moreSkus);
        return inventory;
    }

    /**
     * Calls the listener synchronously on the caller's thread, whereas the sample's helper runs
     * the query on a worker thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        try {
            Inventory inventory = queryInventory(querySkuDetails, moreSkus);
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        } catch (IabException e) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory refresh failed."), null);
        }
    }

    /** Opens the store's purchase screen for result; handleActivityResult takes its answer. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mExtraData = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (!storePays) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The store took no payment."), null);
        } else {
            Purchase purchase = new Purchase(mPurchasingSku, UUID.randomUUID().toString(), mExtraData);
            owned.put(mPurchasingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Removes the purchase only if the stored entry for its sku is this same purchase, and
        // answers synchronously.
        if (owned.remove(purchase.getSku(), purchase)) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
