/*
 * Reports volume changes of one audio stream to a listener whenever the observed content URI
 * fires. The current level is read at construction, and each onChange rereads it so that only real
 * level changes notify, passing the stream's maximum volume.
 */
package com.landatec.donttouchmyphone.services.audioobserver

import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler

class AudioVolumeContentObserver(handler: Handler,
                                 private val audioManager: AudioManager,
                                 private val audioStreamType: Int,
                                 private val listener: OnAudioVolumeChangedListener) :
        ContentObserver(handler) {

    private var lastVolume = 0

    init {
        lastVolume = audioManager.getStreamVolume(audioStreamType)
    }

    override fun onChange(selfChange: Boolean, uri: Uri) {
        val maxStreamVolume = audioManager.getStreamMaxVolume(audioStreamType)
        val newStreamVolume = audioManager.getStreamVolume(audioStreamType)

        // Repeated change callbacks with an unchanged level are dropped here.
        if (newStreamVolume != lastVolume) {
            lastVolume = newStreamVolume
            listener.onAudioVolumeChanged(maxStreamVolume)
        }
    }
}
