/*
 * Plain mutable holder for license state: readiness, accounts, and premium subscription ownership
 * and renewal flags.
 */
package com.ralrezo.billing

import android.accounts.Account

class LicenseInfo {
    var ready: Boolean = false
    var accounts: Array<Account>? = null
    var premiumSubscription: Boolean = false
    var IsAutoRenewing: Boolean = false

    companion object {
        val SKU_PREMIUM_SUBSCRIPTION = "full_version"
    }
}
