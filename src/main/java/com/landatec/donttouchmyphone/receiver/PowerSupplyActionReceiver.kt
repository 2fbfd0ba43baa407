/*
 * Registers itself on the context it was given for the power-disconnected broadcast and forwards
 * each one to a listener. Each register call needs a later matching unregister on the same
 * context, and unregistering a receiver that is not registered throws.
 */
package com.landatec.donttouchmyphone.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class PowerSupplyActionReceiver(private val context: Context, private val listener: OnPowerSupplyStateChangedListener) : BroadcastReceiver() {

    /**
     * Only the disconnect action reaches the listener, and any other action is ignored.
     * receiverContext is not used.
     */
    override fun onReceive(receiverContext: Context?, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_POWER_DISCONNECTED -> listener.onPowerSupplyDisconnected()
        }
    }

    fun register(){
        val intentFilter = IntentFilter(Intent.ACTION_POWER_DISCONNECTED)
        context.registerReceiver(this, intentFilter)
    }

    fun unregister() {
        context.unregisterReceiver(this)
    }

}
