package com.ralrezo.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog

import com.ralrezo.R

object ContactsUtil {
    private val CONTACTS_PERMISSIONS = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    /**
     * Returns true only when READ_CONTACTS and WRITE_CONTACTS are both granted. Otherwise it starts
     * a request for both under request.value and returns false; Cancel on the explanation dialog
     * runs onCancel.
     */
    fun askForContactsAccess(activity: Activity, request: PermissionRequest, onCancel: DialogInterface.OnClickListener? = null): Boolean {
        if (CONTACTS_PERMISSIONS.all { ActivityCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        if (CONTACTS_PERMISSIONS.all { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            val appName = activity.getString(R.string.app_name)
            AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(appName)
                    .setMessage("Please allow $appName to use your contacts.")
                    .setPositiveButton("OK") { _, _ -> ActivityCompat.requestPermissions(activity, CONTACTS_PERMISSIONS, request.value) }
                    .setNegativeButton("Cancel", onCancel)
                    .show()
        } else {
            ActivityCompat.requestPermissions(activity, CONTACTS_PERMISSIONS, request.value)
        }
        return false
    }

    /**
     * The display name of the first phone row whose column equals number, or "" when there is none.
     */
    fun getContactDisplayName(context: Context, number: String, column: String): String {
        val cursor = context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME), "$column = ?", arrayOf(number), null)
                ?: return ""
        cursor.use {
            return if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
    }
}
