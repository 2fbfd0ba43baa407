/*
 * Declares what the settings screen must provide: the view reports a default alarm sound, a
 * biometric status code and whether flashlight hardware exists, and receives label text, enabled
 * and visible states for each setting, plus requests to open the PIN and delay screens or a
 * fingerprint dialog.
 */
package com.landatec.donttouchmyphone.ui.main.settings

import com.landatec.donttouchmyphone.base.BaseView
import com.landatec.donttouchmyphone.data.model.AlarmSound

interface SettingsView : BaseView {

    fun getDefaultSong(): AlarmSound

    fun setAlarmSoundLabel(soundName: String)

    fun setVibrationLabel(vibrate: Boolean)

    fun setAlarmWhileChargingLabel(chargerPlugged: Boolean)

    fun setSecurityPinLabel(securityPinEnabled: Boolean)

    fun openSetPinCodeActivity()

    /**
     * Returns a raw integer status, so callers compare codes rather than read a yes or no.
     */
    fun getBiometricsStatus(): Int

    fun isFlashlightHardwareAvailable(): Boolean

    fun setBiometricLabel(isEnabled: Boolean)

    fun setBiometricEnabled(isEnabled: Boolean, isSelected: Boolean)

    fun setBiometricSettingVisible(visible: Boolean)

    fun showFingerprintSettingsDialog()

    fun setFlashlightLabel(enabled: Boolean)

    fun setFlashlightSettingVisible(visible: Boolean)

    /**
     * The label depends on both the delay value and whether the delay is on.
     */
    fun setAlarmDelayLabel(alarmDelay: Int, isChecked: Boolean)

    fun openSetDelayActivity()

}
