/*
 * Robolectric tests for the PIN-code switch on the alarm page. Turning it on starts
 * SetPinActivity, where digits are entered and confirmed and the stored settings are then checked;
 * turning it off clears the stored PIN and starts no screen.
 */
package com.landatec.donttouchmyphone.alarm

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.ui.setpin.SetPinActivity
import com.landatec.donttouchmyphone.views.MainSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinTest {

    @Test
    fun pinSwitchOpensSetPinWhereConfirmStoresFourDigits() {
        val main = openAlarmPage()
        main.findViewById<MainSwitch>(R.id.pinCodeSwitch).performClick()
        // The SetPinActivity is built from the intent that the switch click actually started, so
        // it gets whatever extras the alarm page put into it.
        val setPin = Robolectric.buildActivity(SetPinActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val delete = setPin.getString(R.string.delete)
        val confirm = setPin.getString(R.string.confirm)

        // Worked entry: 1, 2, 3, 9 fill the four slots, delete removes the 9, and confirm is then
        // pressed with only three digits, which the assertions below expect to be refused.
        press(setPin, "1", "2", "3", "9", delete, confirm)
        assertEquals(listOf("1", "2", "3", ""), listOf(R.id.firstDigit, R.id.secondDigit, R.id.thirdDigit, R.id.fourthDigit).map { text(setPin, it) })
        assertFalse(setPin.isFinishing)
        assertFalse(settings.isPinCodeEnabled)

        // The 4 completes "1234" and the 5 is a fifth digit; the stored value staying "1234" shows
        // that input past four digits is ignored.
        press(setPin, "4", "5", confirm)
        assertTrue(setPin.isFinishing)
        assertEquals("1234", settings.pinCodeValue)
        assertTrue(settings.isPinCodeEnabled)
    }

    @Test
    fun pinSwitchOffClearsStoredPin() {
        // A PIN is stored up front so that the click below turns the switch from on to off.
        settings.pinCodeValue = "1234"
        settings.isPinCodeEnabled = true
        val main = openAlarmPage()

        main.findViewById<MainSwitch>(R.id.pinCodeSwitch).performClick()

        assertFalse(settings.isPinCodeEnabled)
        assertEquals("", settings.pinCodeValue)
        // A null next activity means that switching off did not open SetPinActivity or any other
        // screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
