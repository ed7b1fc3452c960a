package com.ralrezo.activities

import android.os.Bundle

import com.ralrezo.R

/**
 * Settings, in the default shared preferences that PreferenceUtil reads.
 */
class PreferenceActivity : android.preference.PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.preferences)
    }
}
