/*
 * Exposes app settings as properties backed by the given SharedPreferences, each bound to its own
 * key with a fallback value. The current alarm sound is kept as three separate entries, which
 * setAlarmSound writes together and getAlarmSound reads back into one AlarmSound.
 */
package com.landatec.donttouchmyphone.data

import android.content.SharedPreferences

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.data.model.AlarmSoundType
import com.landatec.donttouchmyphone.util.boolean
import com.landatec.donttouchmyphone.util.int
import com.landatec.donttouchmyphone.util.string

class SettingsManager(sharedPreferences: SharedPreferences) {

    var alarmSoundUri by sharedPreferences.string(DefaultAlarmSounds.getDefaultSongUri(R.raw.bank_alarm), "key_alarm_sound_uri")
    var alarmSoundName by sharedPreferences.string("", "key_alarm_sound_name")
    /**
     * Holds the name of an enum constant; if a constant in AlarmSoundType is renamed, stored
     * values fail in valueOf.
     */
    var alarmSoundType by sharedPreferences.string(AlarmSoundType.SYSTEM_ALARM.name, "key_alarm_sound_type")
    /**
     * A JSON array held as text; the fallback is an empty array.
     */
    var customAlarmSoundJsonArray by sharedPreferences.string("[]", "key_custom_alarms")
    var isPinCodeEnabled by sharedPreferences.boolean(false, "key_pin_code_enabled")
    var pinCodeValue by sharedPreferences.string(DEFAULT_PIN_CODE, "key_pin_code_value")
    var isChargeAlarmEnabled by sharedPreferences.boolean(false, "key_charge_alarm_enabled")
    var isFlashlightEnabled by sharedPreferences.boolean(false, "key_flashlight_enabled");
    var isAlarmVibrateEnabled by sharedPreferences.boolean(true, "key_alarm_vibrate_enabled");
    var isAlarmBiometricEnabled by sharedPreferences.boolean(true, "key_alarm_biometric_enabled");
    var isAlarmDelayEnabled by sharedPreferences.boolean(false, "key_alarm_delay_enabled");
    var alarmDelayValue by sharedPreferences.int(3, "key_alarm_delay_value");

    fun setAlarmSound(alarmSound: AlarmSound) {
        alarmSoundUri = alarmSound.stringUri
        alarmSoundName = alarmSound.name
        alarmSoundType = alarmSound.type.name
    }

    /**
     * The !! calls throw if a delegate yields null, and valueOf throws IllegalArgumentException
     * for a name that is not a constant.
     */
    fun getAlarmSound() = AlarmSound(alarmSoundName!!, alarmSoundUri!!, AlarmSoundType.valueOf(alarmSoundType!!))

    companion object {
        private const val DEFAULT_PIN_CODE = "0000"
    }
}
