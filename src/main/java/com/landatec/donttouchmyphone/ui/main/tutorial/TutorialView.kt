/*
 * Callbacks that the tutorial presenter uses to move to the next page or to hide the button.
 */
package com.landatec.donttouchmyphone.ui.main.tutorial

import com.landatec.donttouchmyphone.base.BaseView

interface TutorialView : BaseView {
    fun showNextItem()
    fun hideNextButton()
}
