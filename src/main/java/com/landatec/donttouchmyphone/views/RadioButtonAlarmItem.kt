/*
 * Row view that shows an alarm sound's name beside a radio button and, depending on the sound's
 * type, a bell icon, a user icon or no icon. setAlarmSoundItem fills the row and clears the radio
 * button, so any checked state has to be applied afterwards with setIsChecked.
 */
package com.landatec.donttouchmyphone.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.data.model.AlarmSoundType
import kotlinx.android.synthetic.main.view_radio_button_item.view.*

class RadioButtonAlarmItem : LinearLayout {
    // Holds the last sound passed to setAlarmSoundItem; it is null until then.
    var alarmSound: AlarmSound? = null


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
        alarmTypeImage.visibility = View.VISIBLE
    }

    fun setAlarmSoundItem(alarmSound: AlarmSound) {
        this.alarmSound = alarmSound
        name.text = alarmSound.name
        radioButton.isChecked = false
        // SYSTEM_ALARM hides the image. The other two types only swap its drawable and rely on it
        // being visible, as init leaves it.
        when (alarmSound.type) {
            AlarmSoundType.SYSTEM_ALARM -> {
                alarmTypeImage.visibility = View.GONE
            }
            AlarmSoundType.DEFAULT -> {
                alarmTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bell))
            }
            AlarmSoundType.CUSTOM -> {
                alarmTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_user))
            }
        }
    }

    fun setIsChecked(isChecked: Boolean) {
        radioButton.isChecked = isChecked
    }
}
