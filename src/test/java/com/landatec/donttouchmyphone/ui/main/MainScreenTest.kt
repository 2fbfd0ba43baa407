/*
 * Robolectric tests for the start-up flow and the main screen. They cover onboarding on first
 * start, direct starts and session counting afterwards, the bottom navigation and swiping while
 * the alarm is armed or unarmed, the tutorial page, the interstitial ad on resume, fragments after
 * recreation, and the tutorial's dot indicator. Unlike the shared helper, the private idle here
 * advances the looper clock by two seconds, so delayed page changes and animations finish before
 * the assertions run.
 */
package com.landatec.donttouchmyphone.ui.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.landatec.donttouchmyphone.LoadedInterstitialAd
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.landatec.donttouchmyphone.launchApp
import com.landatec.donttouchmyphone.launchMainScreen
import com.landatec.donttouchmyphone.services.AlarmService.AlarmState
import com.landatec.donttouchmyphone.ui.main.alarm.AlarmFragment
import com.landatec.donttouchmyphone.ui.main.tutorial.TutorialFragment
import com.landatec.donttouchmyphone.ui.onboard.OnboardActivity
import com.landatec.donttouchmyphone.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val prefs get() = SharedPreferencesSingleton.sharedPreferences

    /**
     * Advances the main looper two seconds, running everything that is due within that time, such
     * as page-settle animations.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Finds the first fragment of type T held by the activity; if there is none, first throws
     * NoSuchElementException.
     */
    private inline fun <reified T : Fragment> MainActivity.page() = supportFragmentManager.fragments.first { it is T } as T

    private fun Activity.shows(text: Int) = visibleTexts(window.decorView).contains(getString(text))

    /** A finger swipe from right to left across the top of the pager, clear of the alarm button. */
    private fun swipe(pager: View) {
        // Worked motion: the finger goes down at 90% of the width, moves to 74, 58, 42, 26 and 10%
        // over five steps 10 ms apart, and lifts at 10% at 60 ms.
        val t = SystemClock.uptimeMillis()
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.width * 0.9f, 10f, 0))
        for (i in 1..5) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pager.width * (0.9f - 0.16f * i), 10f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, pager.width * 0.1f, 10f, 0))
        idle()
    }

    @Test
    fun firstStartFinishOfOnboardingOpensMainScreen() {
        // On a fresh start the app opens onboarding on its first page.
        val onboard = launchApp()
        assertTrue(onboard is OnboardActivity && onboard.shows(R.string.tutorial_page_1_title))
        val next = onboard.findViewById<Button>(R.id.nextButton)
        next.performClick(); idle()
        next.performClick(); idle()
        assertTrue(onboard.shows(R.string.tutorial_page_3_title))
        // Two taps on next reach the third page, where the button turns into Finish.
        assertEquals(onboard.getString(R.string.finish), next.text.toString())

        next.performClick(); idle()

        assertTrue(onboard.isFinishing)
        // MainActivity is built from the intent that onboarding started when it finished.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(onboard).nextStartedActivity).setup().get()
        idle()
        assertFalse(main.isFinishing)
        assertTrue(main.shows(R.string.alarm_activate))
        assertTrue(main.findViewById<View>(R.id.bottomNavigation).isShown)
    }

    @Test
    fun laterStartsOpenMainScreenDirectlyAndEachCountsASession() {
        assertEquals(MainActivity::class.java, launchMainScreen().javaClass)
        assertEquals(MainActivity::class.java, launchApp().javaClass)
        // Two starts give a session counter of 2: one through launchMainScreen and one through
        // launchApp.
        assertEquals(2, prefs.getInt(SharedPreferencesSingleton.KEY_SESSION_COUNTER, 0))
    }

    @Test
    fun armedAlarmHidesNavigationAndStopsPagingUntilUnarmed() {
        val main = launchMainScreen()
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val alarm = main.page<AlarmFragment>()

        // While the alarm is armed the navigation is hidden and a swipe leaves the pager on page
        // 0.
        alarm.onAlarmStateChanged(AlarmState.ARMED, System.currentTimeMillis()); idle()
        swipe(pager)
        assertFalse(navigation.isShown)
        assertEquals(0, pager.currentItem)

        alarm.onAlarmStateChanged(AlarmState.UNARMED, 0); idle()
        swipe(pager)
        assertTrue(navigation.isShown)
        // Once unarmed, the same swipe moves to page 1, and the navigation follows the pager by
        // selecting the tutorial item.
        assertEquals(1, pager.currentItem)
        assertEquals(R.id.navigationTutorial, navigation.selectedItemId)
    }

    @Test
    fun navigationOpensPagesAndTutorialFinishReturnsToAlarmPageRewound() {
        val main = launchMainScreen()
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        main.findViewById<View>(R.id.navigationSettings).performClick(); idle()
        // Page indices are 0 for the alarm page, 1 for the tutorial and 2 for settings.
        assertEquals(2, pager.currentItem)
        assertTrue(main.shows(R.string.alarm_sound))

        main.findViewById<View>(R.id.navigationTutorial).performClick(); idle()
        val tutorial = main.page<TutorialFragment>().view!!
        val next = tutorial.findViewById<Button>(R.id.nextButton)
        // Three taps on next go through the tutorial's three pages, and the final tap finishes it.
        repeat(3) { next.performClick(); idle() }

        assertEquals(0, pager.currentItem)
        assertTrue(main.shows(R.string.alarm_activate))
        // Finishing rewinds the tutorial to its first page and resets the button text to next.
        assertEquals(0, tutorial.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(main.getString(R.string.next), next.text.toString())
    }

    @Test
    @Config(shadows = [LoadedInterstitialAd::class])
    fun resumeShowsInterstitialAdOnlyWhenAsked() {
        prefs.edit().putBoolean(SharedPreferencesSingleton.KEY_TUTORIAL_COMPLETED, true).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The counter is reset after setup so that only the two resume calls below are counted.
        LoadedInterstitialAd.shown = 0

        MainActivity.resume(main, false)
        // The intent that resume started is delivered back to the same activity as a new intent,
        // because Robolectric does not deliver it itself.
        controller.newIntent(shadowOf(main).nextStartedActivity); idle()
        assertEquals(0, LoadedInterstitialAd.shown)

        MainActivity.resume(main, true)
        controller.newIntent(shadowOf(main).nextStartedActivity); idle()
        assertEquals(1, LoadedInterstitialAd.shown)
    }

    @Test
    fun recreatedScreenHandsOutThePagesThePagerShows() {
        prefs.edit().putBoolean(SharedPreferencesSingleton.KEY_TUTORIAL_COMPLETED, true).apply()
        // After recreate, the fragment manager holds restored fragments, and the adapter must hand
        // out those same instances.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        idle()

        val adapter = main.findViewById<ViewPager2>(R.id.viewPager).adapter as ViewPagerFragmentAdapter
        assertSame(main.page<AlarmFragment>(), adapter.getFragment(0))
        assertTrue(adapter.getFragment(0).isAdded)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tutorialIndicatorAndPagesFollowTheSwipe() {
        val onboard = launchApp()
        val indicator = onboard.findViewById<View>(R.id.indicator)
        val pager = onboard.findViewById<ViewPager2>(R.id.viewPager)
        val pages = (pager.getChildAt(0) as RecyclerView).layoutManager!!
        val on = ContextCompat.getColor(onboard, R.color.colorAccent)
        val off = ContextCompat.getColor(onboard, R.color.colorTextDisable)
        assertEquals(listOf(on, off, off), dots(indicator))

        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width / 2f)
        // At half a page of drag both of the first two dots are lit, and page 0 is shrinking.
        assertEquals(listOf(on, on, off), dots(indicator))
        assertTrue(pages.findViewByPosition(0)!!.scaleX < 1f)

        pager.fakeDragBy(-pager.width / 10f)
        // A drag past half a page ends with the pager settling on page 1, at full scale.
        pager.endFakeDrag(); idle()
        assertEquals(listOf(off, on, off), dots(indicator))
        assertEquals(1f, pages.findViewByPosition(1)!!.scaleX)
    }

    /** The colour at the middle of each dot drawn along the indicator's centre row. */
    private fun dots(indicator: View): List<Int> {
        val bitmap = Bitmap.createBitmap(indicator.width, indicator.height, Bitmap.Config.ARGB_8888)
        indicator.draw(Canvas(bitmap))
        // Samples the row at three quarters of the indicator's height.
        val row = (0 until indicator.width).map { bitmap.getPixel(it, indicator.height * 3 / 4) }
        // A dot starts at a non-transparent pixel that is at x 0 or follows a transparent one.
        val starts = row.indices.filter { row[it] != 0 && (it == 0 || row[it - 1] == 0) }
        // Takes the midpoint between the start and the dot's last coloured pixel; for a dot
        // covering x 10 to 19 the next transparent pixel is at 20, so it reads x (10 + 20 - 1) / 2
        // = 14.
        return starts.map { start -> row[(start + (start until row.size).first { row[it] == 0 } - 1) / 2] }
    }
}
