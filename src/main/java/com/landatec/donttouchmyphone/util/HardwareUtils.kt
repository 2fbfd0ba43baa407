/*
 * Starts either a short one-shot vibration or an endlessly repeating alarm vibration, with the
 * same timings on both paths. It uses VibrationEffect from API 26 on and the older vibrate
 * overloads before that. It returns the Vibrator so the caller can cancel it.
 */
package com.landatec.donttouchmyphone.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object HardwareUtils {
    const val VIBRATE_SHORT = 0
    /**
     * Repeats the alarm pattern until the returned vibrator is cancelled.
     */
    const val VIBRATE_ALARM = 1

    private const val SHORT_DURATION = 300L
    /**
     * Wait 0 ms, vibrate 1000 ms, pause 500 ms.
     */
    private val ALARM_PATTERN = longArrayOf(0, 1000, 500)

    fun vibrate(context: Context, type: Int = VIBRATE_SHORT): Vibrator {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // 0 repeats the pattern from its first entry; -1 plays it once.
        val repeat = if (type == VIBRATE_ALARM) 0 else -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(if (type == VIBRATE_ALARM) VibrationEffect.createWaveform(ALARM_PATTERN, repeat)
                else VibrationEffect.createOneShot(SHORT_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else if (type == VIBRATE_ALARM) {
            vibrator.vibrate(ALARM_PATTERN, repeat)
        } else {
            vibrator.vibrate(SHORT_DURATION)
        }
        return vibrator
    }
}
