/*
 * Passes tutorial events to the view: it hides the next button only on an explicit true and
 * forwards each next click unchanged.
 */
package com.landatec.donttouchmyphone.ui.main.tutorial

import com.landatec.donttouchmyphone.base.BasePresenter

class TutorialPresenter(private val view: TutorialView) : BasePresenter(view) {
    fun onViewCreated(hideNextButton: Boolean?) {
        if (hideNextButton == true)
            view.hideNextButton()
    }

    fun onNextTutorialItem() {
        view.showNextItem()
    }
}
