/*
 * Row built from the same layout as the alarm row, but only its radio button is managed here. It
 * starts unchecked and setIsChecked sets it directly; the name and type image are left as the
 * layout defines them.
 */
package com.landatec.donttouchmyphone.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.landatec.donttouchmyphone.R
import kotlinx.android.synthetic.main.view_radio_button_item.view.*

class RadioButtonSettingItem : LinearLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.view_radio_button_item, this)
        radioButton.isChecked = false
    }

    fun setIsChecked(isChecked: Boolean) {
        radioButton.isChecked = isChecked
    }
}
