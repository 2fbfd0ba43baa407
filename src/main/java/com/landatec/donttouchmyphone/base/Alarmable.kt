package com.landatec.donttouchmyphone.base

//Implemented by screens that can show the alarm fragment
interface Alarmable {
    /**
     * Lets a screen be asked to show the alarm fragment without knowing its concrete class.
     */
    fun showAlarmFragment()
}
