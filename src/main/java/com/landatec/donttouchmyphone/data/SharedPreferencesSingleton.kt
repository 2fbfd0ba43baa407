/*
 * Holds one app-wide SharedPreferences handle and the key names that settings are stored under.
 * setupSharedPreferences must run before sharedPreferences is read, because reading a lateinit
 * property before assignment throws UninitializedPropertyAccessException.
 */
package com.landatec.donttouchmyphone.data

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesSingleton {

    /**
     * Only this object can assign it, and outside code reads it.
     */
    lateinit var sharedPreferences: SharedPreferences
        private set

    const val KEY_ALARM_BIOMETRIC_ENABLED = "key_alarm_biometric_enabled"
    const val KEY_ALARM_VIBRATE_ENABLED = "key_alarm_vibrate_enabled"
    const val KEY_ALARM_DELAY_ENABLED = "key_alarm_delay_enabled"
    const val KEY_ALARM_DELAY_VALUE = "key_alarm_delay_value"
    const val KEY_CHARGE_ALARM_ENABLED = "key_charge_alarm_enabled"
    const val KEY_PIN_CODE_ENABLED = "key_pin_code_enabled"
    const val KEY_PIN_CODE_VALUE = "key_pin_code_value"
    const val KEY_ALARM_FLASHLIGHT_ENABLED = "key_flashlight_enabled"
    const val KEY_TUTORIAL_COMPLETED = "key_tutorial_completed"
    const val KEY_SESSION_COUNTER = "key_session_counter"
    const val KEY_CUSTOM_ALARMS = "key_custom_alarms"
    const val KEY_ALARM_SOUND_NAME = "key_alarm_sound_name"
    const val KEY_ALARM_SOUND_URI = "key_alarm_sound_uri"
    const val KEY_ALARM_SOUND_TYPE = "key_alarm_sound_type"

    /**
     * Opens the private preferences file named after the package. Calling it again just reassigns
     * the field.
     */
    fun setupSharedPreferences(context: Context) {
        sharedPreferences = context.getSharedPreferences("com.landatec.donttouchmyphone", Context.MODE_PRIVATE)
    }
}
