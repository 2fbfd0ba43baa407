/*
 * Gives each presenter its view and the shared preferences, which are read when the presenter is
 * built, so setup must already have run.
 */
package com.landatec.donttouchmyphone.base

import android.content.SharedPreferences

import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton

abstract class BasePresenter(
    private val view: BaseView
) : LifecyclePresenter, Logger {

    protected val sharedPreferences: SharedPreferences = SharedPreferencesSingleton.sharedPreferences

    override fun onViewCreated() {
        view.setupViews()
    }

    override fun onViewDestroyed() {

    }
}
