/*
 * Callbacks the presenter uses to read delay values from resources and to draw the list, the
 * selection and the enabled state.
 */
package com.landatec.donttouchmyphone.ui.setting.setting_picker

import com.landatec.donttouchmyphone.base.BaseView

interface SettingPickerView : BaseView {
    fun setSettingList(delayValues: IntArray, isSettingEnable: Boolean)
    fun selectItem(index: Int)
    fun getDelayValues(delayValuesRes: Int): IntArray
    fun setSettingEnabled(isEnable: Boolean)
}
