/*
 * Shows a modal message whose single OK button only dismisses it. complain adds an "Error: "
 * prefix, so a null message reads "Error: null".
 */
package com.ralrezo.utils

import android.app.Activity
import android.support.v7.app.AlertDialog

object AlertUtil {
    fun complain(activity: Activity, message: String?) {
        alert(activity, "Error: $message")
    }

    fun alert(activity: Activity, message: String?) {
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton("OK", null)
                .show()
    }
}
