/*
 * Robolectric tests for the settings page, together with top-level helpers that the other tests in
 * this package share: opening the page, finding a row, reading which rows of a radio list are
 * checked, finding the shown MessageDialog, and reaching the shadow BiometricManager. Each test
 * writes SharedPreferences, then resumes or clicks and reads both the rows and the stored keys.
 * Rows reread storage only on resume, so a test that writes behind a page calls resume before it
 * checks that page. The biometric tests drive the shadow manager to cover a missing PIN, hardware
 * that is unavailable or gone, and no enrolled biometrics.
 */
package com.landatec.donttouchmyphone.settings

import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_BIOMETRIC_ENABLED
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_SOUND_NAME
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_VIBRATE_ENABLED
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_CHARGE_ALARM_ENABLED
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_PIN_CODE_ENABLED
import com.landatec.donttouchmyphone.launchMainScreen
import com.landatec.donttouchmyphone.resume
import com.landatec.donttouchmyphone.ui.dialog.MessageDialog
import com.landatec.donttouchmyphone.ui.setpin.SetPinActivity
import com.landatec.donttouchmyphone.visibleTexts
import com.landatec.donttouchmyphone.views.SettingsControlView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * A getter rather than a stored value, so each read goes to the preferences that the singleton
 * currently holds.
 */
val prefs get() = SharedPreferencesSingleton.sharedPreferences

/**
 * Runs the tasks already posted to the main looper without moving its clock forward; tests call it
 * after clicks whose effects are posted.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app past the tutorial and opens the settings page from the bottom navigation. */
fun openSettings(): Activity {
    // Starts the app past the tutorial and returns the main activity that holds the bottom
    // navigation.
    val activity = launchMainScreen()
    // Setting the selected item goes through the navigation's selection handling, as a tap would,
    // and idle then lets the page switch finish.
    activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigationSettings
    idle()
    return activity
}

fun row(activity: Activity, id: Int): SettingsControlView = activity.findViewById(id)

/** The decor of the MessageDialog on show, or null when none is. */
fun messageDialog(activity: Activity): View? =
    ((activity as FragmentActivity).supportFragmentManager.findFragmentByTag(MessageDialog::class.java.name) as MessageDialog?)?.dialog?.window?.decorView

/** The rows of a radio list (view_radio_button_item) and the names of the checked ones. */
fun rows(activity: Activity, listId: Int) = activity.findViewById<ViewGroup>(listId).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

/**
 * Keeps the rows whose R.id.radioButton is checked and returns their R.id.name texts in list
 * order; the result is empty when nothing is checked.
 */
fun checked(activity: Activity, listId: Int) =
    rows(activity, listId).filter { it.findViewById<RadioButton>(R.id.radioButton).isChecked }.map { it.findViewById<TextView>(R.id.name).text.toString() }

/**
 * Extracts the Robolectric shadow of the application's BiometricManager so that tests can set what
 * it reports to the app.
 */
fun biometrics(): ShadowBiometricManager =
    Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun rowClickStoresItsSettingAndRowsShowStoredStateOnResume() {
        val activity = openSettings()
        // The charger setting starts out false, so one click must store true.
        row(activity, R.id.charger).performClick()
        assertTrue(prefs.getBoolean(KEY_CHARGE_ALARM_ENABLED, false))

        // These keys are changed behind the open page; resume makes the rows show the new values.
        prefs.edit().putBoolean(KEY_ALARM_VIBRATE_ENABLED, false).putBoolean(KEY_PIN_CODE_ENABLED, true)
            .putString(KEY_ALARM_SOUND_NAME, "Police siren").commit()
        resume(activity)
        assertTrue(row(activity, R.id.charger).isSwitchChecked())
        assertFalse(row(activity, R.id.vibrate).isSwitchChecked())
        assertTrue(row(activity, R.id.pinCode).isSwitchChecked())
        assertTrue(visibleTexts(activity.window.decorView).contains("Police siren"))

        // On this page a click on the PIN row starts SetPinActivity even though the stored flag is
        // already on.
        row(activity, R.id.pinCode).performClick()
        assertEquals(SetPinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun biometricsNeedPinAndHardwareAndFlashlightNeedsFlash() {
        val activity = openSettings()
        val biometricSwitch = row(activity, R.id.biometrics).findViewById<SwitchCompat>(R.id.switchView)
        assertEquals(View.VISIBLE, row(activity, R.id.biometrics).visibility)
        // Without a PIN the biometrics row is shown, but its switch is disabled and unchecked.
        assertFalse(biometricSwitch.isEnabled || biometricSwitch.isChecked)
        // Robolectric reports no camera flash by default, so the flashlight row starts hidden.
        assertEquals(View.GONE, row(activity, R.id.flashlight).visibility)

        prefs.edit().putBoolean(KEY_PIN_CODE_ENABLED, true).commit()
        resume(activity)
        // With no biometric key stored, the switch shows checked once a PIN is on.
        assertTrue(biometricSwitch.isEnabled && biometricSwitch.isChecked)

        // Hardware that cannot authenticate hides the row and stores the biometric flag as false
        // on the next resume.
        biometrics().setCanAuthenticate(false)
        // The flash feature is turned on here so that the same resume shows the flashlight row.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        resume(activity)
        assertEquals(View.GONE, row(activity, R.id.biometrics).visibility)
        assertFalse(prefs.getBoolean(KEY_ALARM_BIOMETRIC_ENABLED, true))
        assertEquals(View.VISIBLE, row(activity, R.id.flashlight).visibility)
    }

    @Test
    fun biometricsRefusedWithSnackbarWhenHardwareUnavailableOrGone() {
        // The flag is stored false so that each click below is an attempt to turn biometrics on.
        prefs.edit().putBoolean(KEY_PIN_CODE_ENABLED, true).putBoolean(KEY_ALARM_BIOMETRIC_ENABLED, false).commit()
        val activity = openSettings()
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
        row(activity, R.id.biometrics).performClick()
        // The snackbar is posted, so the looper must run before its text can be found.
        idle()
        assertTrue(visibleTexts(activity.window.decorView).contains(activity.getString(R.string.biometric_hardware_unavailable)))

        // 0 is BiometricManager.BIOMETRIC_SUCCESS, so from here only canAuthenticate(false) causes
        // the refusal.
        biometrics().setAuthenticatorType(0)
        biometrics().setCanAuthenticate(false)
        row(activity, R.id.biometrics).performClick()
        idle()
        assertTrue(visibleTexts(activity.window.decorView).contains(activity.getString(R.string.biometric_hardware_not_found)))
        // A refused attempt leaves both the switch and the stored flag off.
        assertFalse(row(activity, R.id.biometrics).isSwitchChecked() || prefs.getBoolean(KEY_ALARM_BIOMETRIC_ENABLED, true))

        // Once the hardware can authenticate again, the same click turns both the switch and the
        // flag on.
        biometrics().setCanAuthenticate(true)
        row(activity, R.id.biometrics).performClick()
        assertTrue(row(activity, R.id.biometrics).isSwitchChecked() && prefs.getBoolean(KEY_ALARM_BIOMETRIC_ENABLED, false))
    }

    @Test
    fun biometricsNotEnrolledOpensEnrolDialog() {
        prefs.edit().putBoolean(KEY_PIN_CODE_ENABLED, true).commit()
        // Set before the page opens, so every biometric query made by the page sees no enrolled
        // biometrics.
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val activity = openSettings()
        row(activity, R.id.biometrics).performClick()
        idle()

        val dialog = messageDialog(activity)!!
        // The dialog shows the not-enrolled message and a button labelled Settings.
        assertEquals(listOf(activity.getString(R.string.biometric_not_enrolled), activity.getString(R.string.settings)), visibleTexts(dialog))
        assertNotNull(dialog.findViewById<ImageView>(R.id.dialogIcon).drawable)
        dialog.findViewById<View>(R.id.dialogButton).performClick()
        idle()
        // The button opens the system security settings so that the user can enrol there, and the
        // dialog is dismissed.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertNull(messageDialog(activity))
        assertFalse(row(activity, R.id.biometrics).isSwitchChecked())
    }
}
