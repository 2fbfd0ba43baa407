/*
 * Callback the onboarding presenter uses to leave for the main screen.
 */
package com.landatec.donttouchmyphone.ui.onboard

import com.landatec.donttouchmyphone.base.BaseView

interface OnboardView : BaseView {
    fun navigateToMainActivity()
}
