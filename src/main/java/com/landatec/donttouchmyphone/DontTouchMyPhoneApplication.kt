/*
 * Sets up the shared preferences singleton at process start, before any presenter reads it, and
 * switches on crash report collection.
 */
package com.landatec.donttouchmyphone

import android.app.Application

import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DontTouchMyPhoneApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SharedPreferencesSingleton.setupSharedPreferences(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }
}
