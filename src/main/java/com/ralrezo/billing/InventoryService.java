/*
 * Checks whether the user owns the premium subscription and records the answer in the shared
 * license info held by AppState. start() creates the billing helper and begins its asynchronous
 * setup, and the listener learns the outcome through setupFinished. Only after that may
 * queryInventory() run, since it uses the helper that start() creates. The inventory callback
 * verifies the subscription's developer payload against the device accounts, writes the premium,
 * auto-renew and ready flags, then reports to the listener. dispose() releases the helper and
 * clears it, and the callback checks for that to catch an answer that arrives late.
 */
package com.ralrezo.billing;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;

import com.ralrezo.AppState;

public class InventoryService {

    final private static String TAG = InventoryService.class.getSimpleName();

    public static interface InventoryServiceListener {
        public void inventoryError(IabResult result);
        public void inventoryPayloadVerificationError(Purchase purchase);
        public void inventorySuccess(Purchase purchase);
        public void setupFinished(IabResult result);
    }

    private final InventoryServiceListener _listener;
    private final String _base64PublicKey;

    // The helper object
    private IabHelper mHelper;

    private Activity _activity;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Disposal and failure are checked before the inventory is read. In either case only
        // inventoryError fires and the license info is left unchanged.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            {
                if (_listener != null) {
                    _listener.inventoryError(result);
                }
                return;
            }

            // Is it a failure?
            if (result.isFailure())
            {
                if (_listener != null) {
                    _listener.inventoryError(result);
                }

                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            boolean premiumSubscription;
            boolean isAutoRenewing = false;

            // A missing purchase means not premium. A purchase whose payload fails verification
            // also counts as not premium, and the listener then gets
            // inventoryPayloadVerificationError and, further down, inventorySuccess with that same
            // purchase.
            Purchase premiumSubscriptionPurchase = inventory.getPurchase(LicenseInfo.Companion.getSKU_PREMIUM_SUBSCRIPTION());
            if (premiumSubscriptionPurchase != null) {
                if (verifyDeveloperPayload(premiumSubscriptionPurchase)) {
                    premiumSubscription = true;
                    isAutoRenewing = premiumSubscriptionPurchase.isAutoRenewing();
                }
                else {
                    premiumSubscription = false;
                    if (_listener != null) {
                        _listener.inventoryPayloadVerificationError(premiumSubscriptionPurchase);
                    }
                }
            }
            else {
                premiumSubscription = false;
            }

            // Do we have the premium subscription?
            Log.d(TAG, "User is " + (premiumSubscription ? "PREMIUM" : "NOT PREMIUM"));

            LicenseInfo licenseInfo = AppState.INSTANCE.getLicenseInfo();
            licenseInfo.setPremiumSubscription(premiumSubscription);
            licenseInfo.setIsAutoRenewing(isAutoRenewing);
            // Ready is set on every successful query, whether or not the user is premium; a failed
            // or disposed query never sets it.
            licenseInfo.setReady(true);

            if (_listener != null) {
                // The argument is null when the user owns no subscription.
                _listener.inventorySuccess(premiumSubscriptionPurchase);
            }
        }
    };

    IabHelper.OnIabSetupFinishedListener _setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // Callback for when setup is ready
        public void onIabSetupFinished(IabResult result) {

            Log.d(TAG, "Setup finished.");

            if (_listener != null) {
                _listener.setupFinished(result);
            }
        }
    };

    public InventoryService(Activity activity, String base64PublicKey, InventoryServiceListener listener) {
        _activity = activity;
        _listener = listener;
        _base64PublicKey = base64PublicKey;
    }

    public void start() {
        startSetup();
    }

    /**
     * If the helper throws because an async operation is still running, the exception is only
     * logged and mHelper stays set, so a later dispose can run again.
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
     * Must follow start(), because mHelper is null before it. If another async operation is
     * running, the query is dropped and no listener method is called.
     */
    public void queryInventory() {
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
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
        // Accepts the payload when it equals the name of any stored device account, or else the
        // fixed fallback address. For example, with accounts a and b, a payload equal to b returns
        // true and any other string returns false.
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
