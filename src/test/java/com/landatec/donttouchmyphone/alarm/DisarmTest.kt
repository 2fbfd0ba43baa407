/*
 * Covers stopping an armed alarm from the alarm button. Without a PIN, the tap stops AlarmService
 * at once and shows the interstitial. With a PIN, it starts DisarmAlarmActivity, and only a
 * matching keypad entry or a successful biometric prompt stops the service and brings MainActivity
 * back with CLEAR_TOP. It reuses openAlarmPage, arm, press, idle and settings from AlarmTest.kt in
 * the same package.
 */
package com.landatec.donttouchmyphone.alarm

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.landatec.donttouchmyphone.LoadedInterstitialAd
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.services.AlarmService
import com.landatec.donttouchmyphone.ui.disarmalarm.DisarmAlarmActivity
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.views.AlarmButton
import com.landatec.donttouchmyphone.views.MainSwitch
import com.landatec.donttouchmyphone.views.circleindicator.CircleIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class DisarmTest {

    /**
     * LoadedInterstitialAd reports the ad as loaded and counts show calls, so showInterstitialAd
     * reaches show without any network.
     */
    @Test
    @Config(shadows = [LoadedInterstitialAd::class])
    fun stopWithoutPinStopsServiceShowsAdAndUnarmsPage() {
        val activity = openAlarmPage()
        val service = arm(activity)

        // The counter lives in a companion object and outlives each test, so it is reset before
        // the tap.
        LoadedInterstitialAd.shown = 0
        activity.findViewById<AlarmButton>(R.id.alarmButton).performClick()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, LoadedInterstitialAd.shown)
        // The stop request is only recorded; destroying the controller's service lets the page see
        // the service end.
        service.destroy()
        idle()

        assertEquals(activity.getString(R.string.alarm_activate), text(activity, R.id.alarmTitle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainTimer).visibility)
        assertTrue(activity.findViewById<MainSwitch>(R.id.pinCodeSwitch).isEnabled)
    }

    @Test
    fun wrongPinWarnsAndResetsThenRightPinDisarms() {
        val disarm = stopWithPin(biometric = false)
        // Biometric unlock is off here, so its button stays INVISIBLE.
        assertEquals(View.INVISIBLE, disarm.findViewById<View>(R.id.biometricButton).visibility)

        // 1235 differs from the stored 1234 in its last digit.
        press(disarm, "1", "2", "3", "5")
        assertEquals(disarm.getString(R.string.disarm_alarm_pin_not_match), text(disarm, R.id.textMessage))
        assertEquals(View.VISIBLE, disarm.findViewById<View>(R.id.textMessage).visibility)
        // 300 ms is the HardwareUtils short vibration.
        assertEquals(300, vibrator.milliseconds)
        // A wrong PIN leaves the service running.
        assertNull(shadowOf(app).nextStoppedService)

        press(disarm, "1", "2", "3", "4")
        assertDisarmed()
    }

    @Test
    fun biometricSuccessDisarms() {
        val disarm = stopWithPin(biometric = true)
        assertEquals(View.VISIBLE, disarm.findViewById<View>(R.id.biometricButton).visibility)

        // Completes the prompt opened by the disarm screen with a success result.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()

        assertDisarmed()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pinProgressFillsCirclesWhetherAnimatedOrSet() {
        val disarm = stopWithPin(biometric = false)
        val progress = disarm.findViewById<CircleIndicatorView>(R.id.pinProgress)

        // One digit fills the first circle through its animation, which gets 300 ms.
        // setProgress(3) then fills three without a tap, so three of the four circles read as
        // filled.
        press(disarm, "1")
        idle(300)
        progress.setProgress(3)

        assertEquals(listOf(255, 255, 255, 0), fills(progress))
    }

    /** The alpha at the centre of each circle, inside its border: 255 when filled, 0 when empty. */
    private fun fills(progress: CircleIndicatorView) = progress.findViewById<ViewGroup>(R.id.circleIndicatorContainer).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) }.map { circle ->
            val bitmap = Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888)
            circle.draw(Canvas(bitmap))
            // Draws the circle into its own bitmap and reads the alpha of the centre pixel.
            Color.alpha(bitmap.getPixel(circle.width / 2, circle.height / 2))
        }
    }

    private fun stopWithPin(biometric: Boolean): DisarmAlarmActivity {
        // Settings are written before the page opens, so the page is built with the PIN on.
        settings.pinCodeValue = "1234"
        settings.isPinCodeEnabled = true
        settings.isAlarmBiometricEnabled = biometric
        val activity = openAlarmPage()
        arm(activity)
        shadowOf(app).clearNextStartedActivities()
        activity.findViewById<AlarmButton>(R.id.alarmButton).performClick()
        // With a PIN, the tap starts an activity instead of stopping the service.
        assertNull(shadowOf(app).nextStoppedService)
        val intent = shadowOf(app).nextStartedActivity
        // Robolectric records the start without launching it, so the test builds
        // DisarmAlarmActivity from the recorded intent.
        return Robolectric.buildActivity(DisarmAlarmActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun assertDisarmed() {
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val resume = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, resume.component!!.className)
        // The flag MainActivity.resume adds, which reuses the running main screen.
        assertTrue(resume.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
