/*
 * Stores the confirmed PIN through a SettingsManager, built lazily over the presenter's shared
 * preferences, and marks PIN protection as enabled.
 */
package com.landatec.donttouchmyphone.ui.setpin

import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager

class SetPinPresenter(private val view: SetPinView) : BasePresenter(view) {
    private val settingsManager by lazy { SettingsManager(sharedPreferences) }

    fun setPinCode(pinCode: String) {
        settingsManager.pinCodeValue = pinCode
        settingsManager.isPinCodeEnabled = true
    }
}
