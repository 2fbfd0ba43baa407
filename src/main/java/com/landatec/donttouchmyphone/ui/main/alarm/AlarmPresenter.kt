/*
 * Drives the alarm screen by turning alarm service states into view changes: title, button state,
 * visibility of the switches and bottom nav, and a running elapsed timer. A start click runs a
 * one-second-step countdown on countdownHandler and then asks the view to start the service. A
 * stop click goes through the PIN screen when a PIN is enabled. timerHandler repeats the
 * elapsed-time update while armed, and onViewDestroyed cancels pending posts on both handlers. The
 * switches read and write their flags through SettingsManager.
 */
package com.landatec.donttouchmyphone.ui.main.alarm

import android.os.Handler
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager
import com.landatec.donttouchmyphone.services.AlarmService
import com.landatec.donttouchmyphone.views.AlarmButton

class AlarmPresenter(private val view: AlarmView) : BasePresenter(view) {

    /**
     * Built on first use from the inherited sharedPreferences.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(sharedPreferences) }


    private var countdownHandler = Handler()
    private var timerHandler = Handler()
    /**
     * Arming time in epoch milliseconds, as passed to onAlarmStateChanged; the timer shows the
     * current time minus this value.
     */
    private var startTime: Long = 0

    override fun onViewCreated() {
        super.onViewCreated()

        view.setTitle(R.string.alarm_activate)
        setSwitchesStates()
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        timerHandler.removeCallbacks(timerRunnable)
        // A null token removes every pending post on this handler, including the anonymous
        // countdown runnables, which have no stored reference.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    fun onAlarmStateChanged(state: AlarmService.AlarmState, startTime: Long) {
        when (state) {
            AlarmService.AlarmState.ARMED, AlarmService.AlarmState.DELAYED_ALARM -> {
                view.setAlarmButtonState(AlarmButton.AlarmButtonState.ARMED)
                view.setTitle(R.string.alarm_armed)
                view.showSwitchesAndBottomNav(false, false)
                this.startTime = startTime // set start time
                // A zero delay shows the first timer value at once; timerRunnable then re-posts
                // itself every second.
                timerHandler.postDelayed(timerRunnable, 0)
                view.showTimer(true)

            }

            AlarmService.AlarmState.UNARMED -> {
                view.setTitle(R.string.alarm_activate)
                view.showSwitchesAndBottomNav(true)
                view.setAlarmButtonState(AlarmButton.AlarmButtonState.UNARMED)
                view.showTimer(false)
                timerHandler.removeCallbacks(timerRunnable) // stop timer
            }
            AlarmService.AlarmState.ALARM -> {
                view.setTitle(R.string.alarm_activated)
                view.setAlarmButtonState(AlarmButton.AlarmButtonState.ALARM)
                view.showSwitchesAndBottomNav(false, false)
                view.showTimer(false)
            }
        }
    }


    fun onAlarmButtonStartClick(startCount: Int) {
        view.setTimerValue(0)
        view.showSwitchesAndBottomNav(false)
        view.setTitle(R.string.alarm_activated_in)
        // With startCount 3, the button shows 3, 2 and 1 a second apart, and the fourth run, three
        // seconds in, starts the service; with 0 the service starts on the first run.
        var currentSec = startCount
        val runnable = object : Runnable {
            override fun run() {
                if (currentSec == 0) {
                    view.startAlarmService()
                    // Nothing is re-posted in this branch, so the countdown chain ends here.
                    countdownHandler.removeCallbacks(this)
                } else {
                    view.setAlarmButtonCounting(currentSec--)
                    countdownHandler.postDelayed(this, 1000)
                }
            }

        }
        countdownHandler.postDelayed(runnable, 0)
        view.prepareInterstitialAd()
    }

    fun onAlarmButtonStopClick() {
        // With a PIN enabled, disarming is handed to the PIN screen instead of stopping the
        // service here.
        if (settingsManager.isPinCodeEnabled) {
            view.showDisarmWithPinScreen()
        } else {
            view.stopAlarmService()
            view.showInterstitialAd()
        }
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // For example, a startTime of 10000 and a current time of 75000 give 65000 ms elapsed.
            view.setTimerValue(System.currentTimeMillis() - startTime)
            timerHandler.postDelayed(this, 1000)
        }

    }

    fun setSwitchesStates() {
        view.setPinCodeSwitch(settingsManager.isPinCodeEnabled)
        view.setChargeSwitch(settingsManager.isChargeAlarmEnabled)
    }

    fun onPinCodeSwitchChange(isChecked: Boolean) {
        // Turning the switch on only opens PIN setup and writes no setting here; turning it off
        // clears both the flag and the stored PIN value.
        if (isChecked) {
            view.openSetPinCodeActivity()
        } else {
            settingsManager.isPinCodeEnabled = false
            settingsManager.pinCodeValue = ""
        }
    }

    fun onChargeSwitchChange(isChecked: Boolean) {
        settingsManager.isChargeAlarmEnabled = isChecked
    }

}
