/*
 * Saves the tutorial-completed flag to shared preferences through a delegated boolean property,
 * then tells the view to go on to the main screen.
 */
package com.landatec.donttouchmyphone.ui.onboard

import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.util.boolean

class OnboardPresenter(private val view: OnboardView) : BasePresenter(view) {
    private var tutorialCompleted by sharedPreferences.boolean(false, "key_tutorial_completed")

    fun onTutorialFinished() {
        tutorialCompleted = true
        view.navigateToMainActivity()
    }
}
