/*
 * Fills AppState's analytics reference at process start, before any activity's code runs.
 */
package com.ralrezo

import android.app.Application

import com.google.firebase.analytics.FirebaseAnalytics

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.analytics = FirebaseAnalytics.getInstance(this)
    }
}
