/*
 * Callback through which a volume observer reports a stream change, carrying the maximum volume.
 */
package com.landatec.donttouchmyphone.services.audioobserver

interface OnAudioVolumeChangedListener {

    fun onAudioVolumeChanged(maxVolume: Int)

}
