/*
 * Checks that both SEND_SMS and READ_PHONE_STATE are granted, and if they are not, asks for both
 * together. An explaining dialog is shown first only when the system reports that a rationale is
 * due for both permissions. The caller learns the outcome only later, through the activity's
 * permission result, with request.value as the request code.
 */
package com.ralrezo.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog

import com.ralrezo.R

object SmsUtil {
    fun askForSmsAccess(activity: Activity, request: PermissionRequest): Boolean {
        val maySendSms = ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

        val mayReadPhoneState = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

        // If either permission is missing, both are requested together, even the one already held.
        if (!maySendSms || !mayReadPhoneState) {
            val explainSendSms = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.SEND_SMS)

            val explainReadPhoneState = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)

            // When a rationale is due for only one of the two, the code skips the dialog and
            // requests directly. Choosing Cancel in the dialog closes it without making any
            // request.
            if (explainSendSms && explainReadPhoneState) {
                val appName = activity.getString(R.string.app_name)

                AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(appName)
                        .setMessage("Please allow " + appName + " to use your phone and send text messages.")
                        .setPositiveButton("OK") { dialogInterface, i ->
                            ActivityCompat.requestPermissions(activity,
                                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                                    request.value)
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
            } else {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                        request.value)
            }
            // A return of false only means that access is not held yet. A request may still be
            // pending, so the caller has to wait for the permission result before sending.
            return false
        } else {
            // This is reached only when both permissions were already granted, in which case no
            // dialog or request happens.
            return true
        }
    }
}
