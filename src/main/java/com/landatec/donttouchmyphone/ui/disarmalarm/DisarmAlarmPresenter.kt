/*
 * Holds the PIN being typed and, once four digits are in, checks it against the stored pin code.
 * It also shows the biometric prompt at start when settings enable it. Results go back to the view
 * as progress, messages, vibration or a disarm.
 */
package com.landatec.donttouchmyphone.ui.disarmalarm

import androidx.biometric.BiometricPrompt
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager

class DisarmAlarmPresenter(private val view: DisarmAlarmView) : BasePresenter(view) {

    private val settingsManager by lazy { SettingsManager(sharedPreferences) }

    private var pin: String = ""

    override fun onViewCreated() {
        super.onViewCreated()

        val isBiometricEnabled = settingsManager.isAlarmBiometricEnabled
        view.setBiometricAvailable(isBiometricEnabled)

        if (isBiometricEnabled) {
            view.showBiometricPrompt()
        }
    }

    fun onDigitClick(digit: Int) {
        view.hideMessage()

        // The Int is appended as text: pressing 1, 2, 3, 4 builds "1234", whose length 4 triggers
        // the comparison.
        pin += digit

        view.setPinProgress(pin.length)

        if (pin.length == 4) {
            if (pin == settingsManager.pinCodeValue) {
                view.disarmAlarm()
            } else {
                pin = ""

                view.setPinProgress(0)
                view.showMessage(R.string.disarm_alarm_pin_not_match)
                view.vibrate()
            }
        } else if (pin.length < 0 || pin.length > 4) {
            pin = ""

            view.setPinProgress(0)
        }
    }

    fun onDeleteClick() {
        // Deleting from an empty pin yields an empty string, so progress stays 0.
        pin = pin.dropLast(1)
        view.setPinProgress(pin.length)
    }

    fun onBiometricClick() {
        view.showBiometricPrompt()
    }

    fun onAuthenticationSucceeded() {
        view.disarmAlarm()
    }

    fun onAuthenticationError(errorCode: Int, errorMessage: CharSequence) {
        // Only cancel and lockout show the system message; other codes, such as the PIN negative
        // button, are ignored.
        if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_LOCKOUT) {
            view.showMessage(errorMessage)
            view.vibrate()
        }
    }

}
