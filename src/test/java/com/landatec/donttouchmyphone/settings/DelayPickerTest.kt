/*
 * Robolectric tests for the alarm-delay picker, reached from the delay row of the settings page.
 * They check the rows the picker lists, that a chosen delay shows on the settings row after the
 * page resumes, and that the enable switch greys the rows and makes taps on them do nothing while
 * it is off.
 */
package com.landatec.donttouchmyphone.settings

import android.view.View
import android.widget.RadioButton
import com.google.android.gms.ads.AdView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_DELAY_ENABLED
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_DELAY_VALUE
import com.landatec.donttouchmyphone.ui.setting.setting_picker.SettingPickerActivity
import com.landatec.donttouchmyphone.resume
import com.landatec.donttouchmyphone.visibleTexts
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelayPickerTest {

    /**
     * Narrows the shared two-argument helpers to the picker's list under R.id.settingLabel; the
     * "Disabled" label is not one of these rows, so index 0 is "3 seconds".
     */
    private fun rows(picker: SettingPickerActivity) = rows(picker, R.id.settingLabel)

    private fun checked(picker: SettingPickerActivity) = checked(picker, R.id.settingLabel)

    @Test
    fun delayChosenInPickerShowsOnSettingsRow() {
        val main = openSettings()
        row(main, R.id.delay).performClick()
        val picker = Robolectric.buildActivity(SettingPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // With nothing stored the switch label reads "Disabled", followed by the five delay
        // choices.
        assertEquals(listOf("Alarm delay", "Disabled", "3 seconds", "5 seconds", "10 seconds", "15 seconds", "30 seconds"), visibleTexts(picker.window.decorView))
        assertTrue(picker.findViewById<AdView>(R.id.bannerAdView).isLoading)

        // The switch starts off, so it is turned on first; with it off, a tap on a row would not
        // count.
        picker.findViewById<View>(R.id.enableSwitch).performClick()
        // Index 2 of 3, 5, 10, 15, 30 seconds is "10 seconds".
        rows(picker)[2].performClick()
        assertEquals(listOf("10 seconds"), checked(picker))
        picker.finish()
        // The settings row rereads the stored delay only when its page resumes, so the picker is
        // finished first.
        resume(main)
        assertTrue(visibleTexts(row(main, R.id.delay)).contains("10 seconds"))
    }

    @Test
    fun switchGreysRowsAndTapsOnlyCountWhileEnabled() {
        // commit writes synchronously, so the picker reads these values while it is being created.
        prefs.edit().putBoolean(KEY_ALARM_DELAY_ENABLED, true).putInt(KEY_ALARM_DELAY_VALUE, 5).commit()
        val picker = Robolectric.buildActivity(SettingPickerActivity::class.java).setup().get()
        assertEquals(listOf("5 seconds"), checked(picker))
        // Index 3 is "15 seconds", which replaces the stored 5.
        rows(picker)[3].performClick()
        assertEquals(listOf("15 seconds"), checked(picker))

        // A tap on the label toggles the switch just as a tap on the switch does, here from on to
        // off.
        picker.findViewById<View>(R.id.enableSwitchLabel).performClick()
        assertFalse(prefs.getBoolean(KEY_ALARM_DELAY_ENABLED, true))
        assertTrue(visibleTexts(picker.window.decorView).contains("Disabled"))
        assertFalse(rows(picker).any { it.isClickable || it.findViewById<RadioButton>(R.id.radioButton).isEnabled })
        // Index 4 would be "30 seconds"; the stored value staying 15 shows that the tap was
        // ignored.
        rows(picker)[4].performClick()
        assertEquals(15, prefs.getInt(KEY_ALARM_DELAY_VALUE, 0))
    }
}
