/*
 * Runs InventoryService and PurchaseService against IabHelper under Robolectric. Each listener
 * callback is recorded as a string in events, so a test can check the exact order of callbacks.
 * IabHelper's static setOwnedPurchase and deliverNextPurchase set what the inventory query finds
 * and what the purchase flow returns. tearDown resets those and the shared AppState.licenseInfo,
 * since static state outlives a test. setUp gives licenseInfo one account, and the tests show that
 * a purchase made for any other account fails verification.
 */
package com.ralrezo

import android.accounts.Account
import android.app.Activity
import com.ralrezo.billing.IabHelper
import com.ralrezo.billing.IabResult
import com.ralrezo.billing.InventoryService
import com.ralrezo.billing.LicenseInfo
import com.ralrezo.billing.LicenseKey
import com.ralrezo.billing.Purchase
import com.ralrezo.billing.PurchaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Billing behind the licence check: the services get a key of the test's own. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val events = ArrayList<String>()
    private val sku = LicenseInfo.SKU_PREMIUM_SUBSCRIPTION
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The tests below show that a purchase counts as premium only when its account matches
        // this device account.
        AppState.licenseInfo.accounts = arrayOf(Account("ann@example.com", "com.google"))
    }

    @After
    fun tearDown() {
        IabHelper.setOwnedPurchase(null)
        IabHelper.deliverNextPurchase(null)
        AppState.licenseInfo = LicenseInfo()
    }

    private fun queryInventory() {
        // lateinit lets the listener call back into the very service it is passed to.
        lateinit var service: InventoryService
        service = InventoryService(activity, "test key", object : InventoryService.InventoryServiceListener {
            // The query is started from the setup callback, so it runs only after setup has
            // reported its result.
            override fun setupFinished(result: IabResult) = service.queryInventory()
            override fun inventoryError(result: IabResult) { events.add("error") }
            override fun inventoryPayloadVerificationError(purchase: Purchase?) { events.add("verification error") }
            override fun inventorySuccess(purchase: Purchase?) { events.add("success") }
        })
        service.start()
    }

    private fun purchase() {
        val service = PurchaseService(activity, "test key", object : PurchaseService.PurchaseServiceListener {
            override fun beforeLaunchPurchaseFlow() { events.add("before") }
            override fun launchPurchaseFlowError(exception: IabHelper.IabAsyncInProgressException) { events.add("launch error") }
            override fun purchaseError(result: IabResult, info: Purchase?) { events.add("error ${result.response}") }
            override fun purchasePayloadVerificationError(purchase: Purchase?) { events.add("verification error") }
            override fun purchaseSuccess(purchase: Purchase?) { events.add("success") }
            override fun purchaseWrongItem(purchase: Purchase?) { events.add("wrong item") }
            override fun setupFinished(result: IabResult) { events.add("setup ${result.isSuccess}") }
        })
        service.start()
        // Checked before launching, because the flow buys the subscription SKU.
        assertTrue(service.subscriptionsSupported())
        service.launchPurchaseFlow()
    }

    @Test
    fun licenceKeyStaysHidden() {
        assertNull(LicenseKey.get())
    }

    @Test
    fun nothingOwnedMarksTheLicenceReadyAndNotPremium() {
        queryInventory()
        assertEquals(listOf("success"), events)
        assertTrue(AppState.licenseInfo.ready)
        assertFalse(AppState.licenseInfo.premiumSubscription)
    }

    @Test
    fun ownedSubscriptionForADeviceAccountIsPremium() {
        IabHelper.setOwnedPurchase(Purchase(sku, "ann@example.com", true))
        queryInventory()
        assertTrue(AppState.licenseInfo.premiumSubscription)
        assertTrue(AppState.licenseInfo.IsAutoRenewing)
    }

    @Test
    fun ownedSubscriptionForAForeignAccountIsRefused() {
        IabHelper.setOwnedPurchase(Purchase(sku, "eve@example.com", true))
        queryInventory()
        // The failed verification is reported first, and the query still ends in success without
        // granting premium.
        assertEquals(listOf("verification error", "success"), events)
        assertFalse(AppState.licenseInfo.premiumSubscription)
    }

    @Test
    fun purchaseFlowEndsUnpaid() {
        purchase()
        // With no purchase queued, the flow launches and then reports an error with response code
        // 3.
        assertEquals(listOf("setup true", "before", "error 3"), events)
        assertFalse(AppState.licenseInfo.premiumSubscription)
    }

    @Test
    fun paidPurchaseWithMatchingPayloadIsPremium() {
        // The queued purchase is what the flow returns, and its account matches the device
        // account, so it verifies.
        IabHelper.deliverNextPurchase(Purchase(sku, "ann@example.com", false))
        purchase()
        assertEquals(listOf("setup true", "before", "success"), events)
        assertTrue(AppState.licenseInfo.premiumSubscription)
    }
}
