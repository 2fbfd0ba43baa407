/*
 * Shows a screen where the user picks an alarm delay from a list of radio rows and switches that
 * delay on or off. The activity builds one row per value in an integer array, and the presenter
 * reads and writes the stored settings and calls back through the view interface. onCreate must
 * let the presenter fill the list, the selection and the switch state before the switch listeners
 * are attached.
 */
package com.landatec.donttouchmyphone.ui.setting.setting_picker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseActivity
import com.landatec.donttouchmyphone.views.RadioButtonSettingItem
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import kotlinx.android.synthetic.main.activity_setting_picker.*

class SettingPickerActivity : BaseActivity<SettingPickerPresenter>(), SettingPickerView {

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"

        /**
         * The string resource id is resolved here, so the activity receives finished text in the
         * extras bundle rather than the id.
         */
        fun start(title: Int, context: Context) {
            val intent = Intent(context, SettingPickerActivity::class.java)
            val b = Bundle()
            b.putString(KEY_TITLE, context.getString(title))
            intent.putExtras(b)
            context.startActivity(intent)
        }
    }

    // Rows are kept in array order, so a row's index is the same as its value's position in the
    // delay array that the presenter holds.
    var radioButtonItems: ArrayList<RadioButtonSettingItem> = arrayListOf()
    // A value of -1 means no row is checked yet; selectItem uses this field to uncheck the
    // previous row.
    var selectedItemIndex: Int = -1

    override fun getLayoutRes() = R.layout.activity_setting_picker

    override fun getRootView(): View {
        return rootLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title falls back to an empty string when the key is missing, and to null when there
        // are no extras at all.
        setupToolbar(intent.extras?.getString(KEY_TITLE, ""))
        // This runs before setupEnableSwitch, so the presenter's setSettingEnabled call changes
        // the switch while no listener is attached and does not write the loaded value back to
        // settings.
        presenter.updateView()
        setupEnableSwitch()
        setupAds()
    }

    private fun setupToolbar(title: String?) {
        setSupportActionBar(mainToolbar)
        supportActionBar?.elevation = 0F
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mainToolbar.setNavigationIcon(R.drawable.ic_back_arrow)
        mainToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbarTitle.text = title
    }

    private fun setupAds() {
        MobileAds.initialize(this)
        val configuration = RequestConfiguration.Builder()
            .build()
        MobileAds.setRequestConfiguration(configuration)
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)
    }

    private fun setupEnableSwitch() {
        // Tapping the label flips the switch, which fires the checked-change listener below just
        // as a direct tap would.
        enableSwitchLabel.setOnClickListener {
            enableSwitch.isChecked = !enableSwitch.isChecked
        }
        // For each row, this stores the new state, greys out or restores the row and updates the
        // status text. With an empty list the body never runs, so nothing is stored.
        enableSwitch.setOnCheckedChangeListener { _, isChecked ->
            radioButtonItems.forEach { radioButton ->
                presenter.setIsAlarmDelayEnabled(isChecked)
                setSettingEnable(radioButton, isChecked)
                setSettingEnabled(isChecked)
            }
        }
    }

    // Setting isChecked to the value it already has does not notify the listener again, so calling
    // this from inside the switch listener does not loop.
    override fun setSettingEnabled(isEnable: Boolean) {
        enableSwitch.isChecked = isEnable
        if (isEnable) {
            enableText.text = getString(R.string.enabled)
        } else {
            enableText.text = getString(R.string.disabled)
        }
    }

    // A disabled row rejects clicks on both the inner radio button and the row itself, and its
    // name is drawn in the disabled text colour.
    private fun setSettingEnable(radioButton: RadioButtonSettingItem, isEnable: Boolean) {
        radioButton.findViewById<RadioButton>(R.id.radioButton).isEnabled = isEnable
        radioButton.isClickable = isEnable
        if (isEnable) {
            radioButton.findViewById<TextView>(R.id.name)
                .setTextColor(ContextCompat.getColor(this, R.color.colorText))
        } else {
            radioButton.findViewById<TextView>(R.id.name)
                .setTextColor(ContextCompat.getColor(this, R.color.colorTextDisable))
        }
    }

    // The old rows and views are cleared first, so repeated calls do not duplicate rows. Each
    // value goes through the alarm_delay_value format string, so 5 becomes that string with 5
    // filled in.
    override fun setSettingList(delayValues: IntArray, isSettingEnable: Boolean) {
        radioButtonItems.clear()
        settingLabel.removeAllViews()
        delayValues
            .map { resources.getString(R.string.alarm_delay_value).format(it) }
            .forEachIndexed { index, delay ->
                val radioButton = RadioButtonSettingItem(this).apply {
                    findViewById<TextView>(R.id.name).text = delay
                    setOnClickListener {
                        // Clicks are ignored while the switch is off, so the stored delay only
                        // changes when the setting is enabled.
                        if (enableSwitch.isChecked) {
                            presenter.setItemSelected(index)
                        }
                    }
                    setSettingEnable(this, isSettingEnable)
                }
                radioButtonItems.add(radioButton)
                settingLabel.addView(radioButton)
            }
    }

    override fun getDelayValues(delayValuesRes: Int): IntArray {
        return resources.getIntArray(delayValuesRes)
    }

    // The previous row is unchecked, and the new row is checked only if the index lies inside the
    // list. The index is stored either way.
    override fun selectItem(index: Int) {
        if (selectedItemIndex >= 0) {
            radioButtonItems[selectedItemIndex].setIsChecked(false)
        }
        if (radioButtonItems.size > index) {
            radioButtonItems[index].setIsChecked(true)
        }
        selectedItemIndex = index
    }

    override fun createPresenter(): SettingPickerPresenter {
        return SettingPickerPresenter(this)
    }
}
