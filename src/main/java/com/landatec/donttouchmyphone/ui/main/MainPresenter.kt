/*
 * Counts application sessions in an integer read and written through the sharedPreferences int
 * delegate: each view creation increments and logs it, and destruction logs the same number
 * unchanged.
 */
package com.landatec.donttouchmyphone.ui.main

import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.util.int

class MainPresenter(mainView: MainView) : BasePresenter(mainView) {

    companion object {
        private const val KEY_SESSION_COUNTER = "key_session_counter"
    }

    override fun onViewCreated() {
        sessionCounter++
        log("Started $sessionCounter application session")
    }

    override fun onViewDestroyed() {
        log("Ended $sessionCounter application session")
    }

    private var sessionCounter: Int by sharedPreferences.int(defaultValue = 0, key = KEY_SESSION_COUNTER)

}
