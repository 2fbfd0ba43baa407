/*
 * Callback that PowerSupplyActionReceiver invokes when external power is disconnected.
 */
package com.landatec.donttouchmyphone.receiver

interface OnPowerSupplyStateChangedListener {

    fun onPowerSupplyDisconnected()

}
