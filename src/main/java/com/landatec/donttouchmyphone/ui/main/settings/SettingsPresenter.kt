/*
 * Holds the settings screen's logic: it reads and writes values in SettingsManager and pushes them
 * to SettingsView for display. setSettingsLabels first corrects stored values that no longer hold,
 * such as a missing custom sound file or a biometric flag without usable biometrics, then redraws
 * every row, and last enables the biometric row only when a PIN is set. Each setter writes the
 * store and then redraws just its own row. The biometric setter checks the device status before
 * saving true.
 */
package com.landatec.donttouchmyphone.ui.main.settings

import androidx.biometric.BiometricManager
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager
import com.landatec.donttouchmyphone.data.model.AlarmSoundType
import com.landatec.donttouchmyphone.util.StringUtils
import java.io.File

class SettingsPresenter(private val view: SettingsView) : BasePresenter(view) {

    /**
     * Created on first use from the sharedPreferences that BasePresenter provides.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(sharedPreferences) }

    /**
     * The checks run before the labels so the rows show corrected values, e.g. a biometric flag
     * reset to false.
     */
    fun setSettingsLabels() {
        checkCurrentSong()
        checkBiometricHardwareStatus()
        checkFlashlightStatus()
        // A null or empty stored name falls back to the first default sound's name, so the !!
        // branch is reached only with a non-empty name.
        view.setAlarmSoundLabel(if (settingsManager.alarmSoundName.isNullOrEmpty()) {
            view.getDefaultSong().name
        } else {
            settingsManager.alarmSoundName!!
        })
        view.setSecurityPinLabel(settingsManager.isPinCodeEnabled)
        view.setBiometricLabel(settingsManager.isAlarmBiometricEnabled)
        view.setAlarmWhileChargingLabel(settingsManager.isChargeAlarmEnabled)
        view.setFlashlightLabel(settingsManager.isFlashlightEnabled)
        view.setVibrationLabel(settingsManager.isAlarmVibrateEnabled)
        view.setAlarmDelayLabel(settingsManager.alarmDelayValue, settingsManager.isAlarmDelayEnabled)
        checkBiometricEnabled()
    }

    private fun checkCurrentSong() {
        val alarmSound = settingsManager.getAlarmSound()
        val filePath = StringUtils.getFilePathFromUriString(alarmSound.stringUri)
        // Only custom sounds whose URI yields a file path that no longer exists are reset to the
        // default; if no path can be derived (null) the sound is kept.
        if (alarmSound.type == AlarmSoundType.CUSTOM && filePath != null && !File(filePath).exists()) {
            settingsManager.setAlarmSound(view.getDefaultSong())
        }

    }

    private fun checkBiometricHardwareStatus() {
        val biometricsStatus = view.getBiometricsStatus()
        // The row is hidden only when there is no hardware; other errors such as no enrollment
        // keep it visible.
        view.setBiometricSettingVisible(biometricsStatus != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
        // A stored true that the device can no longer honour, e.g. after all fingerprints were
        // removed, is reset to false.
        if (settingsManager.isAlarmBiometricEnabled && biometricsStatus != BiometricManager.BIOMETRIC_SUCCESS) {
            settingsManager.isAlarmBiometricEnabled = false
        }
    }

    private fun checkFlashlightStatus() {
        view.setFlashlightSettingVisible(view.isFlashlightHardwareAvailable())
    }

    /**
     * Biometric unlock depends on the PIN: without one the row is disabled and shown unselected,
     * but the stored flag is left unchanged.
     */
    private fun checkBiometricEnabled() {
        if (settingsManager.isPinCodeEnabled) {
            view.setBiometricEnabled(true, settingsManager.isAlarmBiometricEnabled)
        } else {
            view.setBiometricEnabled(false, false)
        }
    }

    /**
     * Turning on writes nothing here and only opens the pin screen; turning off clears both the
     * flag and the stored pin.
     */
    fun setIsPinCodeEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            view.openSetPinCodeActivity()
        } else {
            settingsManager.isPinCodeEnabled = false
            settingsManager.pinCodeValue = ""
            view.setSecurityPinLabel(false)
        }
        checkBiometricEnabled()
    }

    /**
     * Only BIOMETRIC_SUCCESS stores true; the three listed errors show a message and redraw the
     * row as off, and because the when has no else, any other status changes neither the store nor
     * the row.
     */
    fun setIsAlarmBiometricsEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            val biometricsStatus = view.getBiometricsStatus()
            when (biometricsStatus) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    settingsManager.isAlarmBiometricEnabled = isEnabled
                    view.setBiometricLabel(isEnabled)
                }
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    view.showSnackbar(R.string.biometric_hardware_unavailable)
                    view.setBiometricLabel(false)
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    view.showSnackbar(R.string.biometric_hardware_not_found)
                    view.setBiometricLabel(false)
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    view.showFingerprintSettingsDialog()
                    view.setBiometricLabel(false)
                }
            }
        } else {
            // Turning off is accepted at once without checking the device.
            settingsManager.isAlarmBiometricEnabled = isEnabled
            view.setBiometricLabel(isEnabled)
        }
    }

    fun setIsChargeAlarmEnabled(isEnabled: Boolean) {
        settingsManager.isChargeAlarmEnabled = isEnabled
        view.setAlarmWhileChargingLabel(isEnabled)
    }

    fun setIsFlashlightEnabled(isEnabled: Boolean) {
        settingsManager.isFlashlightEnabled = isEnabled
        view.setFlashlightLabel(isEnabled)
    }

    fun setIsAlarmVibrateEnabled(isEnabled: Boolean) {
        settingsManager.isAlarmVibrateEnabled = isEnabled
        view.setVibrationLabel(isEnabled)
    }

    /**
     * Only the flag changes; the stored delay value is read back so the label shows it when the
     * switch is on.
     */
    fun setIsAlarmDelayEnabled(isEnabled: Boolean) {
        settingsManager.isAlarmDelayEnabled = isEnabled
        view.setAlarmDelayLabel(settingsManager.alarmDelayValue, isEnabled)
    }
}
