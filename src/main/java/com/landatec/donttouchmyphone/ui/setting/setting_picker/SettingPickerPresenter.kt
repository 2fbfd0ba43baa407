/*
 * Loads the delay choices and stored settings into the view, and writes the user's chosen delay
 * and enabled flag back through SettingsManager. updateView must run before setItemSelected,
 * because it fills delayValues.
 */
package com.landatec.donttouchmyphone.ui.setting.setting_picker

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager

class SettingPickerPresenter(private val view: SettingPickerView) : BasePresenter(view) {

    /**
     * Created on first access, not when the presenter is built.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(sharedPreferences) }

    private lateinit var delayValues: IntArray

    fun updateView() {
        setupDelaySetting()
    }

    private fun setupDelaySetting() {
        delayValues = view.getDelayValues(R.array.delay)
        view.setSettingList(delayValues, settingsManager.isAlarmDelayEnabled)
        // Only the first value equal to the stored delay is checked. For the array 5, 10, 15 with
        // 10 stored, this calls selectItem(1), and if nothing matches no row is checked.
        for (index in delayValues.indices) {
            if (delayValues[index] == settingsManager.alarmDelayValue) {
                view.selectItem(index)
                break
            }
        }
        view.setSettingEnabled(settingsManager.isAlarmDelayEnabled)
    }

    fun setItemSelected(position: Int) {
        // The position is the row index from the activity, so it maps straight onto the same entry
        // in delayValues.
        settingsManager.alarmDelayValue = delayValues[position]
        view.selectItem(position)
    }

    fun setIsAlarmDelayEnabled(isEnabled: Boolean) {
        settingsManager.isAlarmDelayEnabled = isEnabled
    }
}
