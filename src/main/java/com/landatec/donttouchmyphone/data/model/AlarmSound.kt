/*
 * Describes one alarm sound: a display name, its URI as text and its kind.
 */
package com.landatec.donttouchmyphone.data.model

data class AlarmSound(
    val name: String,
    val stringUri: String,
    val type: AlarmSoundType
)
