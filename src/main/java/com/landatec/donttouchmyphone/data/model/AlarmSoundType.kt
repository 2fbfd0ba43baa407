/*
 * Lists the kinds of alarm sound that an AlarmSound can carry.
 */
package com.landatec.donttouchmyphone.data.model

enum class AlarmSoundType {
    DEFAULT,
    SYSTEM_ALARM,
    CUSTOM
}
