/*
 * Disarms a running alarm, either by a four-digit PIN typed on an on-screen keypad or by a
 * biometric prompt. Button handlers forward each press to DisarmAlarmPresenter, which keeps the
 * entered digits and decides the outcome. The presenter then calls back through the
 * DisarmAlarmView methods implemented here. Biometric results arrive on the main executor and are
 * passed to the presenter as well. A successful disarm stops AlarmService and returns to
 * MainActivity.
 */
package com.landatec.donttouchmyphone.ui.disarmalarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseActivity
import com.landatec.donttouchmyphone.extentions.gone
import com.landatec.donttouchmyphone.extentions.invisible
import com.landatec.donttouchmyphone.extentions.visible
import com.landatec.donttouchmyphone.services.AlarmService
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.util.HardwareUtils
import com.landatec.donttouchmyphone.views.circleindicator.CircleIndicatorView
import java.util.concurrent.Executor

class DisarmAlarmActivity : BaseActivity<DisarmAlarmPresenter>(), DisarmAlarmView {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DisarmAlarmActivity::class.java))
        }
    }

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun createPresenter(): DisarmAlarmPresenter {
        return DisarmAlarmPresenter(this)
    }

    override fun getRootView(): View {
        return findViewById<LinearLayout>(R.id.rootLayout)
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_disarm_pin_code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lateinit prompt fields are set before super.onCreate, so they exist for any
        // showBiometricPrompt call made from then on; reading them before setup would throw
        // UninitializedPropertyAccessException.
        setupBiometric()

        super.onCreate(savedInstanceState)
    }

    private fun setupBiometric() {
        // The main executor delivers authentication callbacks on the UI thread, so the presenter
        // can update views directly.
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor, object: BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // Every error code is passed on; the presenter decides which ones produce a
                // message.
                presenter.onAuthenticationError(errorCode, errString)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                presenter.onAuthenticationSucceeded()
            }
        })

        // The negative button is labelled for PIN entry; tapping it ends the prompt through an
        // error callback and leaves the keypad in use.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(resources.getString(R.string.disarm_alarm_armed))
                .setSubtitle(resources.getString(R.string.disarm_alarm_confirm_disarm))
                .setNegativeButtonText(resources.getString(R.string.disarm_alarm_use_pin))
                .build()
    }

    override fun showBiometricPrompt() {
        biometricPrompt.authenticate(promptInfo)
    }

    override fun disarmAlarm() {
        AlarmService.stopService(this)
        MainActivity.resume(this, true)
    }

    override fun setPinProgress(progress: Int) {
        // progress is the number of digits the presenter currently holds, animated on the circle
        // indicator.
        findViewById<CircleIndicatorView>(R.id.pinProgress).animateProgress(progress)
    }

    override fun setBiometricAvailable(isAvailable: Boolean) {
        if (isAvailable) {
            findViewById<AppCompatImageView>(R.id.biometricButton).visible()
        } else {
            findViewById<AppCompatImageView>(R.id.biometricButton).invisible()
        }
    }

    /**
     * A string resource id carries presenter messages, while the CharSequence overload carries
     * text from the biometric system.
     */
    override fun showMessage(message: Int) {
        findViewById<TextView>(R.id.textMessage).setText(message)
        findViewById<TextView>(R.id.textMessage).visible()
    }

    override fun showMessage(message: CharSequence) {
        findViewById<TextView>(R.id.textMessage).text = message
        findViewById<TextView>(R.id.textMessage).visible()
    }

    override fun hideMessage() {
        // The presenter calls this on every digit press, clearing a previous mismatch or biometric
        // error.
        findViewById<TextView>(R.id.textMessage).gone()
    }

    /**
     * Each digit handler takes a View to fit the click-handler signature, ignores it and routes
     * its fixed digit through onDigitClick.
     */
    fun onDigitOneClick(view: View) {
        onDigitClick(1)
    }

    fun onDigitTwoClick(view: View) {
        onDigitClick(2)
    }

    fun onDigitThreeClick(view: View) {
        onDigitClick(3)
    }

    fun onDigitFourClick(view: View) {
        onDigitClick(4)
    }

    fun onDigitFiveClick(view: View) {
        onDigitClick(5)
    }

    fun onDigitSixClick(view: View) {
        onDigitClick(6)
    }

    fun onDigitSevenClick(view: View) {
        onDigitClick(7)
    }

    fun onDigitEightClick(view: View) {
        onDigitClick(8)
    }

    fun onDigitNineClick(view: View) {
        onDigitClick(9)
    }

    fun onDigitZeroClick(view: View) {
        onDigitClick(0)
    }

    /**
     * Lets the user reopen the biometric prompt after cancelling it.
     */
    fun onBiometricClick(view: View) {
        presenter.onBiometricClick()
    }

    fun onDeleteClick(view: View) {
        presenter.onDeleteClick()
    }

    private fun onDigitClick(digit: Int) {
        presenter.onDigitClick(digit)
    }

    override fun vibrate() {
        // Vibration signals a wrong PIN or a biometric cancel or lockout.
        HardwareUtils.vibrate(this)
    }
}
