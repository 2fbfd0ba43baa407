/*
 * Callbacks the disarm presenter uses to drive its screen: PIN progress, messages, vibration,
 * biometric prompt display and the final disarm.
 */
package com.landatec.donttouchmyphone.ui.disarmalarm

import com.landatec.donttouchmyphone.base.BaseView

interface DisarmAlarmView: BaseView {

    fun disarmAlarm()

    fun setPinProgress(progress: Int)

    fun setBiometricAvailable(isAvailable: Boolean)

    fun showBiometricPrompt()

    fun showMessage(message: Int)

    fun showMessage(message: CharSequence)

    fun hideMessage()

    fun vibrate()

}
