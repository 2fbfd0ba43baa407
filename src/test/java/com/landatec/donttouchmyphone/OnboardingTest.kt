package com.landatec.donttouchmyphone

import com.landatec.donttouchmyphone.ui.onboard.OnboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun firstStartOpensOnboardingOnFirstTutorialPage() {
        val activity = launchApp()

        assertEquals(OnboardActivity::class.java, activity.javaClass)
        assertTrue(visibleTexts(activity.window.decorView).contains(activity.getString(R.string.tutorial_page_1_title)))
    }
}
