// Stand-in for the store's in-app billing helper, which can't be had here. It does no billing:
// setup succeeds, nothing is owned and every purchase flow ends unpaid, unless a test's own call
// (setOwnedPurchase, deliverNextPurchase) says otherwise.
package com.ralrezo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_SUBS = "subs";

    private static Purchase sOwnedPurchase;
    private static Purchase sNextPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests: the store reports this purchase (none for null) as owned from now on. */
    public static void setOwnedPurchase(Purchase purchase) {
        sOwnedPurchase = purchase;
    }

    /** For tests: the next purchase flow is paid with this purchase instead of ending unpaid. */
    public static void deliverNextPurchase(Purchase purchase) {
        sNextPurchase = purchase;
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case 1: return "User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer Error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item not owned";
            case -1005: return "User cancelled";
            default: return code + ":Unknown";
        }
    }

    /**
     * Reports success before returning, whereas the real helper binds to the billing service and
     * answers later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    /**
     * Answers on the calling thread before returning, whereas the real helper queries on a
     * background thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        Inventory inventory = new Inventory();
        if (sOwnedPurchase != null) {
            inventory.addPurchase(sOwnedPurchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        Purchase purchase = sNextPurchase;
        sNextPurchase = null;
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), purchase);
        }
    }

    /**
     * This always returns false, so no activity result is consumed, whereas the real helper
     * returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
    }
}
