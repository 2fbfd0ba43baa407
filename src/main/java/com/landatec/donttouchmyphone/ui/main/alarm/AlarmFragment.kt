/*
 * Runs the alarm screen by wiring its two switches and the alarm button to AlarmPresenter and
 * applying the presenter's display commands to the layout's views. It also acts as a
 * ServiceConnection to AlarmService. Once connected, it registers itself as the service's state
 * callback and hands the current state, and every later change, to the presenter, so the screen
 * follows the service rather than keeping its own copy. It binds once during setupViews and again
 * right after startAlarmService launches the service. onDestroy detaches the callback before
 * unbinding.
 */
package com.landatec.donttouchmyphone.ui.main.alarm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseFragment
import com.landatec.donttouchmyphone.services.AlarmService
import com.landatec.donttouchmyphone.ui.disarmalarm.DisarmAlarmActivity
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.ui.setpin.SetPinActivity
import com.landatec.donttouchmyphone.views.AlarmButton
import com.landatec.donttouchmyphone.views.MainSwitch
import com.landatec.donttouchmyphone.views.MainTimer

class AlarmFragment : BaseFragment<AlarmPresenter>(), AlarmView, ServiceConnection, AlarmService.AlarmStateCallback {

    companion object {

        @JvmStatic
        fun newInstance() = AlarmFragment()
    }

    /**
     * Holds the bound service only between onServiceConnected and either onServiceDisconnected or
     * onDestroy; it is null at all other times.
     */
    private var alarmService: AlarmService? = null

    override fun getLayoutRes() = R.layout.fragment_alarm

    override fun createPresenter() = AlarmPresenter(this)

    /**
     * The non-null assertion throws if this is called before the fragment's view exists or after
     * it is destroyed, and the same holds for every view!! lookup below.
     */
    override fun getRootView(): View = view!!.findViewById<ConstraintLayout>(R.id.rootLayout)

    override fun setupViews() {
        // Both switches only report their new checked state; the presenter decides what to do, and
        // it can push a state back through setPinCodeSwitch or setChargeSwitch.
        view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).switchChangeListener = { isChecked ->
            presenter.onPinCodeSwitchChange(isChecked)
        }

        view!!.findViewById<MainSwitch>(R.id.chargeSwitch).switchChangeListener = { isChecked ->
            presenter.onChargeSwitchChange(isChecked)
        }

        // The button supplies the start count itself, and the presenter drives the countdown back
        // through setAlarmButtonCounting and setAlarmButtonState.
        view!!.findViewById<AlarmButton>(R.id.alarmButton)
            .setClickListener(object : AlarmButton.AlarmButtonClickListener {
                override fun onAlarmButtonStartClick(startCount: Int) {
                    presenter.onAlarmButtonStartClick(startCount)
                }

                override fun onAlarmButtonStopClick() {
                    presenter.onAlarmButtonStopClick()
                }
            })

        // Binds without auto-create, so it only connects while the service is running
        requireActivity().bindService(
            Intent(context, AlarmService::class.java), this, Context.BIND_IMPORTANT
        )
    }

    override fun onDestroy() {
        // The callback is cleared before unbinding so the service no longer holds or calls a
        // fragment that is being destroyed.
        alarmService?.setCallback(null)
        alarmService = null
        requireActivity().unbindService(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the switch states on every resume, so changes made on other screens, such as
        // SetPinActivity, show up when the user returns.
        presenter.setSwitchesStates()
    }

    override fun startAlarmService() {
        AlarmService.startService(requireContext())
        // Binding after the start lets onServiceConnected attach the state callback and report the
        // new service's initial state.
        requireActivity().bindService(
            Intent(context, AlarmService::class.java), this, Context.BIND_IMPORTANT
        )
    }

    override fun stopAlarmService() {
        // Uses the application context, which outlives this fragment's activity.
        AlarmService.stopService(requireActivity().applicationContext)
    }

    override fun setPinCodeSwitch(isChecked: Boolean) {
        view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).setChecked(isChecked)
    }

    override fun setChargeSwitch(isChecked: Boolean) {
        view!!.findViewById<MainSwitch>(R.id.chargeSwitch).setChecked(isChecked)
    }

    override fun setTitle(title: Int) {
        view!!.findViewById<TextView>(R.id.alarmTitle).setText(title)
    }

    override fun showSwitchesAndBottomNav(isVisible: Boolean, isAnimated: Boolean) {
        (activity as MainActivity).enableMainNavigation(isVisible, isAnimated)

        // The switches are disabled while hidden so they cannot be toggled off screen.
        view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).isEnabled = isVisible
        view!!.findViewById<MainSwitch>(R.id.chargeSwitch).isEnabled = isVisible

        if (isVisible) {
            if (isAnimated) {
                view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).animate().translationX(0f)
                view!!.findViewById<MainSwitch>(R.id.chargeSwitch).animate().translationX(0f)
            } else {
                view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).translationX = 0f
                view!!.findViewById<MainSwitch>(R.id.chargeSwitch).translationX = 0f
            }
        } else {
            // Hiding slides the PIN switch left and the charge switch right by their own measured
            // widths, so a 200 px switch ends at translationX -200 or 200. Before layout, the
            // measured width is 0 and the switches stay in place.
            if (isAnimated) {
                view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).animate().translationX(
                    -(view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).measuredWidth.toFloat())
                )
                view!!.findViewById<MainSwitch>(R.id.chargeSwitch).animate().translationX(
                    (view!!.findViewById<MainSwitch>(R.id.chargeSwitch).measuredWidth.toFloat())
                )
            } else {
                view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).translationX = -(
                        view!!.findViewById<MainSwitch>(R.id.pinCodeSwitch).measuredWidth.toFloat()
                        )
                view!!.findViewById<MainSwitch>(R.id.chargeSwitch).translationX = (
                        view!!.findViewById<MainSwitch>(R.id.chargeSwitch).measuredWidth.toFloat()
                        )
            }
        }
    }

    override fun showTimer(isVisible: Boolean, isAnimated: Boolean) {
        if (isAnimated) {
            // With animation, only the fade in showViewWithAnimation is used. Without it,
            // visibility changes at once.
            showViewWithAnimation(view!!.findViewById<MainTimer>(R.id.mainTimer), isVisible)
        } else {
            view!!.findViewById<MainTimer>(R.id.mainTimer).visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    private fun showViewWithAnimation(view: View, isVisible: Boolean) {
        // Runs only when the visibility actually changes, so showing a timer that is already
        // visible does nothing and does not restart the fade.
        if ((view.visibility != View.VISIBLE && isVisible) || (view.visibility == View.VISIBLE && !isVisible)) {
            val anim = if (isVisible) AlphaAnimation(0f, 1f) else AlphaAnimation(1f, 0f)
            anim.duration = 300
            if (isVisible) {
                // A fade-in waits 400 ms and then lasts 300 ms, while a fade-out starts
                // immediately.
                anim.startOffset = 400
            }
            view.startAnimation(anim)
            // Visibility is set as soon as the animation starts, so callers see the final state
            // right away.
            view.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    override fun openSetPinCodeActivity() {
        SetPinActivity.start(requireContext())
    }

    override fun prepareInterstitialAd() {
        (activity as MainActivity).prepareInterstitialAd()
    }

    override fun showInterstitialAd() {
        (activity as MainActivity).showInterstitialAd()
    }

    override fun showDisarmWithPinScreen() {
        DisarmAlarmActivity.start(requireContext())
    }

    override fun setTimerValue(timeInMillis: Long) {
        view!!.findViewById<MainTimer>(R.id.mainTimer).setTime(timeInMillis)
    }

    override fun setAlarmButtonCounting(countValue: Int) {
        view!!.findViewById<AlarmButton>(R.id.alarmButton).setCountingStep(countValue)
    }

    override fun setAlarmButtonState(state: AlarmButton.AlarmButtonState, isAnimated: Boolean) {
        view!!.findViewById<AlarmButton>(R.id.alarmButton).setState(state, isAnimated)
    }

    //
    // =====================================
    // Service binder callbacks
    // =====================================
    //

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        // Binders of any other type, including null, are ignored and alarmService stays null.
        if (iBinder !is AlarmService.AlarmServiceBinder) return
        alarmService = iBinder.getService()
        // After registering, the service's current state and start time are passed on at once, so
        // a service that was already running when the screen opened is reflected without waiting
        // for its next change.
        alarmService?.apply {
            setCallback(this@AlarmFragment)
            presenter.onAlarmStateChanged(this.alarmState, this.alarmServiceStartTime)
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        alarmService = null
    }

    override fun onAlarmStateChanged(state: AlarmService.AlarmState, startTime: Long) {
        // The service calls this on each state change, and it is forwarded unchanged to the
        // presenter.
        presenter.onAlarmStateChanged(state, startTime)
    }
}
