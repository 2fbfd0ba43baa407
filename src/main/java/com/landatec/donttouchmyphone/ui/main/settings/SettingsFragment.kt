/*
 * Shows the alarm settings screen as rows of SettingsControlView and acts as the passive view for
 * SettingsPresenter. Each row click or switch change goes to a presenter setter, which saves the
 * value and then calls one of the set...Label methods here to redraw that row. Every resume asks
 * the presenter to reload all rows, so values changed in the pin, delay or sound screens opened
 * from here show once the user comes back. The fragment also answers the presenter's device
 * questions (biometric status, camera flash) and opens the dialog that leads to system security
 * settings. Rows are looked up through requireView on every call, so these methods only work while
 * the fragment's view exists.
 */
package com.landatec.donttouchmyphone.ui.main.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.biometric.BiometricManager
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseFragment
import com.landatec.donttouchmyphone.data.DefaultAlarmSounds
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.extentions.gone
import com.landatec.donttouchmyphone.extentions.visible
import com.landatec.donttouchmyphone.ui.dialog.MessageDialog
import com.landatec.donttouchmyphone.ui.setpin.SetPinActivity
import com.landatec.donttouchmyphone.ui.setting.setting_picker.SettingPickerActivity
import com.landatec.donttouchmyphone.ui.setting.sound.SoundSettingActivity
import com.landatec.donttouchmyphone.views.SettingsControlView
import java.text.DecimalFormat

class SettingsFragment : BaseFragment<SettingsPresenter>(), SettingsView {

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun createPresenter(): SettingsPresenter {
        return SettingsPresenter(this)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_settings

    override fun getRootView(): View {
        return requireView().findViewById(R.id.rootLayout)
    }

    /**
     * Each row gets two routes: a click on the whole row and a change on its switch, and for the
     * toggle rows both routes reach the same presenter setter.
     */
    override fun setupViews() {
        setupLabelClickListeners()
        setupCheckChangeListeners()
    }

    /**
     * Reloading here rather than once in setupViews lets the rows pick up values saved by the
     * activities this screen starts.
     */
    override fun onResume() {
        super.onResume()
        presenter.setSettingsLabels()
    }

    private fun setupLabelClickListeners() {
        // Opens the sound picker; the chosen name appears on the next onResume through
        // setAlarmSoundLabel.
        requireView().findViewById<SettingsControlView>(R.id.alarmSound).setOnClickListener {
            SoundSettingActivity.start(requireContext())
        }

        // A row click always opens the pin screen, while the switch route below goes through the
        // presenter, which opens it only when turning on and clears the pin when turning off.
        requireView().findViewById<SettingsControlView>(R.id.pinCode).setOnClickListener {
            this.openSetPinCodeActivity()
        }

        // The row click sends the inverse of the current switch state, e.g. a checked switch sends
        // false; the switch is not flipped here, since the presenter may refuse and redraws the
        // row through setBiometricLabel.
        requireView().findViewById<SettingsControlView>(R.id.biometrics).setOnClickListener {
            presenter.setIsAlarmBiometricsEnabled(!requireView().findViewById<SettingsControlView>(R.id.biometrics).isSwitchChecked())
        }

        requireView().findViewById<SettingsControlView>(R.id.charger).setOnClickListener {
            presenter.setIsChargeAlarmEnabled(!requireView().findViewById<SettingsControlView>(R.id.charger).isSwitchChecked())
        }

        requireView().findViewById<SettingsControlView>(R.id.vibrate).setOnClickListener {
            presenter.setIsAlarmVibrateEnabled(!requireView().findViewById<SettingsControlView>(R.id.vibrate).isSwitchChecked())
        }

        requireView().findViewById<SettingsControlView>(R.id.flashlight).setOnClickListener {
            presenter.setIsFlashlightEnabled(!requireView().findViewById<SettingsControlView>(R.id.flashlight).isSwitchChecked())
        }

        // Clicking the delay row opens the value picker, whereas its switch (below) only toggles
        // whether the delay is used.
        requireView().findViewById<SettingsControlView>(R.id.delay).setOnClickListener {
            this.openSetDelayActivity()
        }
    }

    private fun setupCheckChangeListeners() {
        // Each listener passes the value it receives from the control straight to the matching
        // presenter setter.
        requireView().findViewById<SettingsControlView>(R.id.pinCode).settingChangeListener = { value ->
            presenter.setIsPinCodeEnabled(value)
        }

        requireView().findViewById<SettingsControlView>(R.id.biometrics).settingChangeListener = { value ->
            presenter.setIsAlarmBiometricsEnabled(value)
        }

        requireView().findViewById<SettingsControlView>(R.id.charger).settingChangeListener = { value ->
            presenter.setIsChargeAlarmEnabled(value)
        }

        requireView().findViewById<SettingsControlView>(R.id.flashlight).settingChangeListener = { value ->
            presenter.setIsFlashlightEnabled(value)
        }

        requireView().findViewById<SettingsControlView>(R.id.vibrate).settingChangeListener = { value ->
            presenter.setIsAlarmVibrateEnabled(value)
        }

        requireView().findViewById<SettingsControlView>(R.id.delay).settingChangeListener = { value ->
            presenter.setIsAlarmDelayEnabled(value)
        }
    }

    override fun openSetPinCodeActivity() {
        SetPinActivity.start(requireContext())
    }

    override fun openSetDelayActivity() {
        SettingPickerActivity.start(R.string.alarm_delay, requireContext())
    }

    override fun setAlarmSoundLabel(soundName: String) {
        requireView().findViewById<SettingsControlView>(R.id.alarmSound).setStateLabelText(soundName)
    }

    override fun setSecurityPinLabel(isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.pinCode).setIsChecked(isChecked)
    }

    override fun setBiometricLabel(isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.biometrics).setIsChecked(isChecked)
    }

    override fun setAlarmWhileChargingLabel(isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.charger).setIsChecked(isChecked)
    }

    override fun setFlashlightLabel(isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.flashlight).setIsChecked(isChecked)
    }

    override fun setVibrationLabel(isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.vibrate).setIsChecked(isChecked)
    }

    /**
     * When checked the state label shows the delay via the "0.#" pattern, e.g. 5 becomes "5"
     * inside alarm_delay_value; when unchecked the row shows the fixed description instead, so the
     * number is hidden.
     */
    override fun setAlarmDelayLabel(alarmDelay: Int, isChecked: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.delay).setIsChecked(isChecked)

        if (isChecked) {
            requireView().findViewById<SettingsControlView>(R.id.delay).setStateLabelText(
                String.format(resources.getString(R.string.alarm_delay_value), DecimalFormat("0.#").format(alarmDelay)))
        } else {
            requireView().findViewById<SettingsControlView>(R.id.delay).setDescriptionLabelText(R.string.alarm_delay_description)
        }
    }

    /**
     * Passes the presenter's decision through unchanged; the presenter sends (false, false)
     * whenever the PIN is off.
     */
    override fun setBiometricEnabled(isEnabled: Boolean, isSelected: Boolean) {
        requireView().findViewById<SettingsControlView>(R.id.biometrics).setSettingEnabled(isEnabled, isSelected)
    }

    /**
     * Uses the first entry of the default list as the fallback sound; first() throws if that list
     * is empty.
     */
    override fun getDefaultSong(): AlarmSound {
        return DefaultAlarmSounds.getDefaultSounds(requireContext()).first()
    }

    /**
     * Returns a BiometricManager status code that the presenter compares with BIOMETRIC_SUCCESS
     * and the error constants.
     */
    override fun getBiometricsStatus(): Int {
        return BiometricManager.from(requireContext()).canAuthenticate()
    }

    override fun isFlashlightHardwareAvailable(): Boolean {
        // Asks the package manager for the camera-flash feature, so the flashlight row depends on
        // hardware, not on permissions.
        return requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * The presenter hides this row only when the status is BIOMETRIC_ERROR_NO_HARDWARE.
     */
    override fun setBiometricSettingVisible(isVisible: Boolean) {
        if (isVisible) {
            requireView().findViewById<SettingsControlView>(R.id.biometrics).visible()
        } else {
            requireView().findViewById<SettingsControlView>(R.id.biometrics).gone()
        }
    }

    override fun setFlashlightSettingVisible(isVisible: Boolean) {
        if (isVisible) {
            requireView().findViewById<SettingsControlView>(R.id.flashlight).visible()
        } else {
            requireView().findViewById<SettingsControlView>(R.id.flashlight).gone()
        }
    }

    /**
     * Shown when biometrics exist but none is enrolled; the button opens the system security
     * settings so the user can enroll, and the dialog is tagged with its class name.
     */
    override fun showFingerprintSettingsDialog() {
        val messageDialog = MessageDialog.newInstance()
        messageDialog.description = getString(R.string.biometric_not_enrolled)
        messageDialog.icon = R.drawable.ic_fingerprint
        messageDialog.button = getString(R.string.settings)
        messageDialog.clickListener = {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        messageDialog.show(requireActivity().supportFragmentManager, MessageDialog::class.java.name)
    }
}
