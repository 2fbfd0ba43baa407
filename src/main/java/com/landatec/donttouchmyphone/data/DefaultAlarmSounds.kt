/*
 * Builds the four built-in alarm sounds from raw resources, each named from a string resource and
 * marked DEFAULT. Each call returns a fresh list, so callers may add to it.
 */
package com.landatec.donttouchmyphone.data

import android.content.Context

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.data.model.AlarmSoundType

class DefaultAlarmSounds {

    companion object {
        fun getDefaultSounds(context: Context): ArrayList<AlarmSound> = arrayListOf(
            AlarmSound(
                name = context.getString(R.string.default_alarm_bank),
                stringUri = getDefaultSongUri(R.raw.bank_alarm),
                type = AlarmSoundType.DEFAULT
            ),
            AlarmSound(
                name = context.getString(R.string.default_alarm_police_siren),
                stringUri = getDefaultSongUri(R.raw.police_siren),
                type = AlarmSoundType.DEFAULT
            ),
            AlarmSound(
                name = context.getString(R.string.default_alarm_nuclear_alarm),
                stringUri = getDefaultSongUri(R.raw.nuclear_siren),
                type = AlarmSoundType.DEFAULT
            ),
            AlarmSound(
                name = context.getString(R.string.default_alarm_submarine_alarm),
                stringUri = getDefaultSongUri(R.raw.submarin_alarm),
                type = AlarmSoundType.DEFAULT
            )
        )

        fun getDefaultSongUri(resInt: Int): String = "android.resource://com.landatec.donttouchmyphone/$resInt"
    }
}
