/*
 * Lists what the alarm screen must do for AlarmPresenter: show the title, button state, countdown,
 * switches and elapsed timer, and carry out ads, starting or stopping the alarm service, and
 * opening the PIN screens.
 */
package com.landatec.donttouchmyphone.ui.main.alarm

import com.landatec.donttouchmyphone.base.BaseView
import com.landatec.donttouchmyphone.views.AlarmButton

interface AlarmView : BaseView {
    fun setTitle(title: Int)
    fun setAlarmButtonCounting(countValue: Int)

    fun setAlarmButtonState(state: AlarmButton.AlarmButtonState, isAnimated: Boolean = true)
    fun setPinCodeSwitch(isChecked: Boolean)
    fun setChargeSwitch(isChecked: Boolean)
    fun showSwitchesAndBottomNav(isVisible: Boolean, isAnimated: Boolean = true)
    fun showTimer(isVisible: Boolean, isAnimated: Boolean = true)

    fun prepareInterstitialAd()
    fun showInterstitialAd()
    fun startAlarmService()
    fun stopAlarmService()
    fun showDisarmWithPinScreen()
    /**
     * Receives milliseconds elapsed since arming, or 0 when a countdown begins.
     */
    fun setTimerValue(timeInMillis: Long)
    fun openSetPinCodeActivity()
}
