package jp.android.trivialdrive.util;

/**
 * Part of the stand-in for the Play billing client (see IabHelper): one paid item.
 */
public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;

    /**
     * Takes fields directly; the real class parses purchase JSON.
     */
    Purchase(String sku, String orderId, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
