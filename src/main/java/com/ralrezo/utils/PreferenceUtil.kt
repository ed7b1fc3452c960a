package com.ralrezo.utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * Reads and writes the default shared preferences, the store the settings screen writes too.
 */
object PreferenceUtil {
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
    }
}
