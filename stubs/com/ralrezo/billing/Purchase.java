// Stand-in for the billing helper's record of one purchase.
package com.ralrezo.billing;

/**
 * Takes its fields directly, whereas the helper's Purchase parses them from the purchase JSON.
 */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final boolean mAutoRenewing;

    public Purchase(String sku, String developerPayload, boolean autoRenewing) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mAutoRenewing = autoRenewing;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
