/*
 * Runs the purchase of the premium subscription and marks the shared license info as premium when
 * it succeeds. start() creates the billing helper and begins its asynchronous setup, reported
 * through setupFinished. launchPurchaseFlow() then asks the helper to start the store flow with a
 * developer payload taken from the device accounts. The hosting activity must pass its activity
 * results to handleActivityResult so the helper can finish the flow and call the purchase-finished
 * callback. That callback checks disposal, failure, payload and SKU in that order and reports one
 * outcome to the listener.
 */
package com.ralrezo.billing;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralrezo.AppState;

public class PurchaseService {

    final private static String TAG = PurchaseService.class.getSimpleName();

    public static interface PurchaseServiceListener {
        public void beforeLaunchPurchaseFlow();
        public void launchPurchaseFlowError(IabHelper.IabAsyncInProgressException exception);
        public void purchaseError(IabResult result, Purchase info);
        public void purchasePayloadVerificationError(Purchase purchase);
        public void purchaseSuccess(Purchase purchase);
        public void purchaseWrongItem(Purchase purchase);
        public void setupFinished(IabResult result);
    }

    private final PurchaseServiceListener _listener;
    private final String _base64PublicKey;

    // The helper object
    private IabHelper mHelper;

    private Activity _activity;

    IabHelper.OnIabSetupFinishedListener _setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // Callback for when setup is ready
        public void onIabSetupFinished(IabResult result) {

            Log.d(TAG, "Setup finished.");

            if (_listener != null) {
                _listener.setupFinished(result);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // Both disposal and a failed result go to purchaseError. A purchase whose payload matches
        // no known account goes to purchasePayloadVerificationError and changes nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                if (_listener != null) {
                    _listener.purchaseError(result, purchase);
                }

                return;
            }

            if (result.isFailure()) {
                if (_listener != null) {
                    _listener.purchaseError(result, purchase);
                }

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                if (_listener != null) {
                    _listener.purchasePayloadVerificationError(purchase);
                }
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only the premium subscription SKU updates the license info, and this path does not
            // set the ready flag. Any other SKU is reported as a wrong item and leaves the license
            // info as it was.
            if (purchase.getSku().equals(LicenseInfo.Companion.getSKU_PREMIUM_SUBSCRIPTION())) {
                // bought the premium subscription!
                Log.d(TAG, "Premium subscription purchased.");

                LicenseInfo licenseInfo = AppState.INSTANCE.getLicenseInfo();
                licenseInfo.setPremiumSubscription(true);
                licenseInfo.setIsAutoRenewing(purchase.isAutoRenewing());

                if (_listener != null) {
                    _listener.purchaseSuccess(purchase);
                }
            }
            else if (_listener != null) {
                _listener.purchaseWrongItem(purchase);
            }
        }
    };

    /**
     * The request code handed to the helper with the purchase flow; the activity result that
     * carries it must reach handleActivityResult.
     */
    private static final int RC_REQUEST = 10001; // request code for user-initiated purchase

    public PurchaseService(Activity activity, String base64PublicKey, PurchaseServiceListener listener) {
        _activity = activity;
        _listener = listener;
        _base64PublicKey = base64PublicKey;
    }

    public void start() {
        startSetup();
    }

    /**
     * A helper still busy with an async operation throws here. The exception is only logged and
     * mHelper stays set.
     */
    public void dispose() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.v(TAG, "dispose: IabHelper.IabAsyncInProgressException: " + e.getMessage());
            }
        }
    }

    /**
     * Valid only after start(), since mHelper is null until then.
     */
    public boolean subscriptionsSupported() {
        return mHelper.subscriptionsSupported();
    }

    public void launchPurchaseFlow() {
        if (_listener != null) {
            _listener.beforeLaunchPurchaseFlow();
        }

        // The payload is the first device account, or the fallback address if there is none
        LicenseInfo licenseInfo = AppState.INSTANCE.getLicenseInfo();
        // The payload is the first device account name, or the fixed fallback address when there
        // are no accounts. Verification accepts any account name, so with accounts a and b the
        // payload is a, and it still passes if the account order later changes.
        String payload = "contact@apps.example";
        if (licenseInfo.getAccounts() != null &&
                licenseInfo.getAccounts().length > 0) {

            Account account = licenseInfo.getAccounts()[0];
            payload = account.name;
        }

        Log.d(TAG, "Launching purchase flow for Premium subscription.");

        // If another async operation is in progress, the helper throws and launchPurchaseFlowError
        // is called instead. beforeLaunchPurchaseFlow has already fired by then.
        try {
            mHelper.launchPurchaseFlow(_activity, LicenseInfo.Companion.getSKU_PREMIUM_SUBSCRIPTION(), IabHelper.ITEM_TYPE_SUBS,
                    null, RC_REQUEST, _purchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if (_listener != null) {
                _listener.launchPurchaseFlowError(e);
            }
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the service was disposed or never started, or when the helper does
        // not claim the result, so the caller can handle the result itself.
        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        else {
            return true;
        }
    }

    private void startSetup() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(_activity, _base64PublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");

        mHelper.startSetup(_setupFinishedListener);
    }


    /** Verifies developer payload. */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        Log.d(TAG, "DeveloperPayload: " + payload);

        // The payload must match one of the device's accounts or the fallback address.
        LicenseInfo licenseInfo = AppState.INSTANCE.getLicenseInfo();
        // Follows the same rule as the payload chosen in launchPurchaseFlow: any device account
        // name or the fallback address passes, and every other payload fails.
        if(licenseInfo.getAccounts() != null) {
            for (Account a : licenseInfo.getAccounts()) {
                if (payload.equals(a.name)) {

                    return true;
                }
            }
        }

        if(payload.equals("contact@apps.example")) {
            return true;
        }

        return false;
    }
}
