/*
 * Hosts the onboarding screen. When the Alarmable callback showAlarmFragment fires, the activity
 * asks its presenter to record that the tutorial is finished. The presenter then calls back
 * navigateToMainActivity to open the main screen.
 */
package com.landatec.donttouchmyphone.ui.onboard

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.Alarmable
import com.landatec.donttouchmyphone.base.BaseActivity
import com.landatec.donttouchmyphone.ui.main.MainActivity

class OnboardActivity : BaseActivity<OnboardPresenter>(), OnboardView, Alarmable {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, OnboardActivity::class.java))
        }
    }

    override fun createPresenter() = OnboardPresenter(this)
    override fun getRootView(): View = findViewById<LinearLayout>(R.id.rootLayout)
    override fun getLayoutRes(): Int = R.layout.activity_onboard

    override fun showAlarmFragment() {
        presenter.onTutorialFinished()
    }

    override fun navigateToMainActivity() {
        MainActivity.start(this)
        // Finishing takes onboarding off the back stack, so Back from the main screen does not
        // return here.
        finish()
    }
}
