package com.landatec.donttouchmyphone.services.audioobserver

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Watches the music stream's volume through the system settings while registered.
 */
class AudioVolumeObserver(private val context: Context, private val listener: OnAudioVolumeChangedListener) {

    private var contentObserver: AudioVolumeContentObserver? = null

    /**
     * A new observer takes the current level as its baseline, so register after setting the volume.
     */
    fun register() {
        // Unregistering first means a repeated register never leaves two observers on the
        // resolver.
        unregister()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        contentObserver = AudioVolumeContentObserver(Handler(Looper.getMainLooper()), audioManager, AudioManager.STREAM_MUSIC, listener)
        // Descendants are included because the per-stream volume keys are child uris of
        // Settings.System.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver!!)
    }

    fun unregister() {
        // Does nothing when no observer is registered.
        contentObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        contentObserver = null
    }
}
