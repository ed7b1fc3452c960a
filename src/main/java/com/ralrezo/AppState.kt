/*
 * Holds process-wide license data and the analytics instance, which MainApplication sets.
 */
package com.ralrezo

import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrezo.billing.LicenseInfo

object AppState {
    var licenseInfo = LicenseInfo()
    var analytics: FirebaseAnalytics? = null
}
