/*
 * Runs a foreground service that arms a motion and unplug alarm. It watches the accelerometer and
 * the power-disconnected broadcast, and when either fires while ARMED it waits the configured
 * delay. It then plays a looping sound at maximum music volume, optionally vibrates and opens
 * MainActivity. The state moves from ARMED to DELAYED_ALARM to ALARM, and each change made through
 * setAndCallAlarmState is reported to a bound client's AlarmStateCallback. onCreate acquires the
 * sensor listener and the receiver, and onDestroy releases them, cancels pending work and restores
 * the user's volume.
 */
package com.landatec.donttouchmyphone.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.DefaultAlarmSounds
import com.landatec.donttouchmyphone.data.SettingsManager
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.landatec.donttouchmyphone.receiver.OnPowerSupplyStateChangedListener
import com.landatec.donttouchmyphone.receiver.PowerSupplyActionReceiver
import com.landatec.donttouchmyphone.services.audioobserver.AudioVolumeObserver
import com.landatec.donttouchmyphone.services.audioobserver.OnAudioVolumeChangedListener
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.util.HardwareUtils

import java.io.IOException
import kotlin.math.pow

class AlarmService : Service(), SensorEventListener, OnAudioVolumeChangedListener,
    OnPowerSupplyStateChangedListener {

    companion object {
        private const val ALARM_NOTIFICATION_ID = 1
        private const val ALARM_CHANNEL_ID = "alarm_chanel_id"

        /**
         * Starts the service in foreground mode, which obliges onStartCommand to call
         * startForeground promptly. Returns the intent it used.
         */
        fun startService(context: Context): Intent {
            val intent = Intent(context, AlarmService::class.java)
            ContextCompat.startForegroundService(context, intent)
            return intent
        }

        /**
         * Stopping leads to onDestroy, which disarms the alarm and restores the volume.
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }

    interface AlarmStateCallback {
        /**
         * startTime is always alarmServiceStartTime, the moment the service last received a start
         * command.
         */
        fun onAlarmStateChanged(alarmState: AlarmState, startTime: Long)
    }

    /**
     * ARMED waits for motion or unplugging, and DELAYED_ALARM waits for the posted startAlarm.
     * ALARM means the alarm is ringing. UNARMED is reported on destroy.
     */
    enum class AlarmState {
        ARMED, UNARMED, ALARM, DELAYED_ALARM
    }

    /**
     * Threshold in m/s² for the acceleration magnitude. Gravity alone gives about 9.81, so a phone
     * lying still stays below 11.
     */
    private val sensitivity = 11

    private var callback: AlarmStateCallback? = null
    var alarmState = AlarmState.UNARMED
    /**
     * Passed with every callback so that a client receives the same reference time.
     */
    var alarmServiceStartTime = System.currentTimeMillis()

    /**
     * Lazy, so SharedPreferencesSingleton only has to be set up before the first settings read,
     * not when the service is constructed.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(SharedPreferencesSingleton.sharedPreferences) }
    /**
     * Set only when vibration starts in startAlarm, and onDestroy cancels it if present.
     */
    private var vibrator: Vibrator? = null

    private lateinit var sensorManager: SensorManager
    private lateinit var accelerometer: Sensor
    private lateinit var audioManager: AudioManager
    private lateinit var audioVolumeObserver: AudioVolumeObserver
    private lateinit var powerSupplyActionReceiver: PowerSupplyActionReceiver

    private val localBinder = AlarmServiceBinder()

    /**
     * Holds the music volume from before the alarm raised it. It stays null until startAlarm, and
     * onDestroy restores it only when it is set.
     */
    private var usersVolume: Int? = null

    /**
     * One player serves the whole service life: playAlarmSound resets it before each use, and
     * onDestroy releases it.
     */
    private var mediaPlayer = MediaPlayer()
    /**
     * Main-looper handler that runs the delayed startAlarm. onDestroy clears its whole queue, so a
     * pending alarm does not fire after the service stops.
     */
    private var delayHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        //get sensor
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // From here, sensor events reach onSensorChanged, which acts only once the state is ARMED.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        //setup audio volume observer
        audioVolumeObserver = AudioVolumeObserver(this, this)
        //setup power supply action broadcast receiver
        powerSupplyActionReceiver = PowerSupplyActionReceiver(this, this)
        powerSupplyActionReceiver.register()
        // The callback is still null during creation, so this only sets the field.
        setAndCallAlarmState(AlarmState.ARMED)
    }

    override fun onDestroy() {
        // Reports UNARMED to a client that is still attached before the callback is dropped.
        setAndCallAlarmState(AlarmState.UNARMED)
        callback = null
        vibrator?.cancel()
        mediaPlayer.stop()
        mediaPlayer.release()
        sensorManager.unregisterListener(this)
        audioVolumeObserver.unregister()
        powerSupplyActionReceiver.unregister()
        // Removes a queued startAlarm so that it cannot run against the released player.
        delayHandler.removeCallbacksAndMessages(null)
        // Restores the volume saved in startAlarm, and is skipped if the alarm never rang.
        usersVolume?.let { setAudioVolume(it) }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.alarm_notification_title))
            .setAutoCancel(false)
            .setTicker(getText(R.string.alarm_notification_description))
            .setContentIntent(pendingIntent)
            .build()
        // The channel is created above first, because on API 26 and later the notification needs
        // that channel.
        startForeground(ALARM_NOTIFICATION_ID, notification)
        // Every start command resets the start time and returns the state to ARMED, even during a
        // ringing alarm, without notifying the callback.
        alarmServiceStartTime = System.currentTimeMillis()
        alarmState = AlarmState.ARMED
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return localBinder
    }

    /**
     * Local binder: a client in the same process calls getService to reach this instance and set
     * its callback.
     */
    inner class AlarmServiceBinder : Binder() {
        fun getService() = this@AlarmService
    }

    fun setCallback(callback: AlarmStateCallback?) {
        this.callback = callback
    }

    /**
     * The only path that notifies the callback. Direct writes to alarmState, as in onStartCommand
     * and checkDelayAndStartAlarm, report nothing.
     */
    private fun setAndCallAlarmState(alarmState: AlarmState) {
        this.alarmState = alarmState
        callback?.onAlarmStateChanged(alarmState, alarmServiceStartTime)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26, and older versions ignore the builder's channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(
                ALARM_CHANNEL_ID,
                baseContext.getString(R.string.app_name),
                importance
            )
            notificationChannel.enableVibration(false)
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // Both checks must hold. Motion in any state other than ARMED is ignored, so one trigger
        // starts at most one alarm.
        if (isAccelerating(sensorEvent) && alarmState == AlarmState.ARMED) {
            checkDelayAndStartAlarm()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        //not used
    }

    /**
     * Compares the squared magnitude with the squared threshold, which avoids a square root. For
     * example, values (3, 4, 11) give 9 + 16 + 121 = 146, which is more than 121, so the result is
     * true. Values (0, 0, 9.81) give about 96, so the result is false.
     */
    private fun isAccelerating(event: SensorEvent): Boolean {
        return (event.values[0].pow(2)
                + event.values[1].pow(2)
                + event.values[2].pow(2)
                > sensitivity.toFloat().pow(2))
    }

    private fun checkDelayAndStartAlarm() {
        // The delay is stored in seconds. For example, enabled with 5 gives 5000 ms, while
        // disabled gives 0, which still posts through the handler.
        val alarmDelay = if (settingsManager.isAlarmDelayEnabled) {
            settingsManager.alarmDelayValue * 1000L
        } else {
            0L
        }
        // Leaves ARMED at once, even with zero delay, so further sensor events queue no second
        // startAlarm.
        alarmState = AlarmState.DELAYED_ALARM
        // startAlarm runs on the main thread after the delay unless onDestroy removes it first.
        delayHandler.postDelayed({ startAlarm() }, alarmDelay)
    }

    private fun startAlarm() {
        // The client learns of ALARM before the volume and sound change.
        setAndCallAlarmState(AlarmState.ALARM)
        // Saves the user's music volume so onDestroy can put it back.
        usersVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        setAudioVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        // From here on, volume changes arrive at onAudioVolumeChanged.
        audioVolumeObserver.register()
        playAlarmSound()
        // The returned vibrator is kept so that onDestroy can cancel it.
        if (settingsManager.isAlarmVibrateEnabled) vibrator = HardwareUtils.vibrate(this, HardwareUtils.VIBRATE_ALARM)
        // CLEAR_TOP reuses an existing MainActivity and clears any activities above it, and
        // NEW_TASK is required to start an activity from a service context.
        val pinCodeIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(pinCodeIntent)
    }

    private fun playAlarmSound() {
        // reset returns the player to the idle state, so setDataSource is allowed even after an
        // earlier use.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(this, Uri.parse(settingsManager.alarmSoundUri))
            // The sound loops until onDestroy stops the player.
            mediaPlayer.isLooping = true
            // A synchronous prepare blocks the calling thread until the source is ready.
            mediaPlayer.prepare()
        } catch (ex: IOException) {
            ex.printStackTrace()
            // A sound that cannot be opened or prepared, e.g. a removed custom file, gives way to
            // the default bundled sound, so the alarm still rings.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(this, Uri.parse(DefaultAlarmSounds.getDefaultSongUri(R.raw.bank_alarm)))
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
        }
        // Starts whichever source was prepared, the chosen sound or the fallback.
        mediaPlayer.start()
    }

    private fun setAudioVolume(volume: Int) {
        // Flag 0 changes the volume without showing volume UI or playing a feedback sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    /**
     * Writes back whatever volume the observer reports, while the observer is registered from
     * startAlarm onward.
     */
    override fun onAudioVolumeChanged(volume: Int) {
        setAudioVolume(volume)
    }

    /**
     * Unplugging only alarms when the charge alarm setting is on, and, like motion, only from
     * ARMED; it also goes through the delay path.
     */
    override fun onPowerSupplyDisconnected() {
        if (settingsManager.isChargeAlarmEnabled && alarmState == AlarmState.ARMED) {
            checkDelayAndStartAlarm()
        }
    }

}
