/*
 * Shows a duration split into hours, minutes and seconds in an inflated layout, hiding the hour
 * and minute labels when those parts are zero.
 */
package com.landatec.donttouchmyphone.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.landatec.donttouchmyphone.R
import kotlinx.android.synthetic.main.view_main_timer.view.*
import java.text.DecimalFormat

class MainTimer : RelativeLayout {
    private val decimalFormat = DecimalFormat("00")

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
        inflate(context, R.layout.view_main_timer, this)
    }

    fun setTime(timeInMillis: Long) {
        // Integer division drops any fraction of a second, so 1999 ms shows as 1.
        val secondsTotal = timeInMillis / 1000
        val seconds: Long = secondsTotal % 60
        val minutes: Long = secondsTotal / 60 % 60
        // Hours are not wrapped. For example, 3,725,000 ms gives 3725 s, so seconds = 5, minutes =
        // 62 % 60 = 2 and hours = 1. A value of 100 hours shows as "100", since "00" only pads to
        // at least two digits.
        val hours: Long = secondsTotal / 60 / 60

        // Minutes show whenever hours do, and seconds get a leading zero only when minutes are
        // shown, e.g. "5" alone but "02:05" or "01:00:05".
        secondsValue.text = if (minutes > 0 || hours > 0) decimalFormat.format(seconds) else seconds.toString()
        minutesValue.text = decimalFormat.format(minutes)
        hoursValue.text = decimalFormat.format(hours)
        minutesLabel.visibility = if (minutes > 0 || hours > 0) View.VISIBLE else View.GONE
        hoursLabel.visibility = if (hours > 0) View.VISIBLE else View.GONE
    }
}
