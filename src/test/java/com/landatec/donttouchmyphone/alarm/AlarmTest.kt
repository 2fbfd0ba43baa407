/*
 * Drives the alarm end to end in Robolectric. setUp opens the alarm page with an accelerometer, a
 * known default sound and music volume 5. arm taps the alarm button and hands over the started
 * AlarmService once its countdown ends. Each test then feeds a trigger through move or a power
 * broadcast and checks the AlarmState, the page's views, the music volume, the media players and
 * the vibrator. Every MediaPlayer the app creates is recorded in players, so tests inspect the
 * newest one. DisarmTest also uses these top-level helpers.
 */
package com.landatec.donttouchmyphone.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.SettingsManager
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.landatec.donttouchmyphone.launchMainScreen
import com.landatec.donttouchmyphone.services.AlarmService
import com.landatec.donttouchmyphone.services.AlarmService.AlarmState
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.views.AlarmButton
import com.landatec.donttouchmyphone.views.MainSwitch
import com.landatec.donttouchmyphone.views.MainTimer
import com.landatec.donttouchmyphone.visibleTexts
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource

/**
 * These getters run on every access: settings wraps the shared preferences in a new
 * SettingsManager each time, and vibrator gives the shadow of the current system vibrator.
 */
val app get() = RuntimeEnvironment.getApplication()
val settings get() = SettingsManager(SharedPreferencesSingleton.sharedPreferences)
val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
/**
 * Shared by all tests; openAlarmPage clears it before the activity starts.
 */
val players = mutableListOf<MediaPlayer>()

/** Runs the device for [millis], in steps of 100 ms so that display frames and messages interleave. */
fun idle(millis: Long = 100) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** The device: an accelerometer, the default sound, a user volume of 5; the app opens on the alarm page. */
fun openAlarmPage(): MainActivity {
    // Registers an accelerometer so getDefaultSensor, used by the app and by move, finds one.
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    // Tells the shadow player that the stored sound is 1000 ms long and prepares with no delay, so
    // the service can play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(settings.alarmSoundUri)), ShadowMediaPlayer.MediaInfo(1000, 0))
    players.clear()
    // Records each player at creation, including ones whose data source later fails, so
    // players.last() is always the most recently created.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // The user volume that later tests expect to see restored after the alarm.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    // Marks the tutorial done, so the app goes straight to MainActivity, whose first page is the
    // alarm page.
    val activity = launchMainScreen()
    // Frames no longer push the clock on by themselves: the alarm's endless ripple would never let idle() end.
    ShadowChoreographer.setPaused(true)
    return activity
}

/**
 * Taps the alarm button and plays the host, which Robolectric does not: the service is created and
 * started at the moment the app starts it, before the app's bind reaches it.
 */
fun arm(activity: MainActivity): ServiceController<AlarmService> {
    val intent = Intent(app, AlarmService::class.java)
    val service = Robolectric.buildService(AlarmService::class.java, intent)
    // Routes the app's bind for this intent to the controller's service binder, so the activity
    // and the test share one service instance.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.get().onBind(intent))
    // Clears earlier start records so the checks below only see the start caused by this tap.
    shadowOf(app).clearStartedServices()
    activity.findViewById<AlarmButton>(R.id.alarmButton).performClick()
    idle(2900)
    // After 2.9 s of countdown the app has still not started the service.
    assertNull(shadowOf(app).peekNextStartedService())
    // Runs main-looper tasks one at a time, at most 100, until the start appears. The service is
    // then created at that moment, before the app's bind is delivered.
    repeat(100) { if (shadowOf(app).peekNextStartedService() == null) shadowOf(Looper.getMainLooper()).runOneTask() }
    // Consumes the start record and checks that it targets AlarmService.
    assertEquals(intent.component, shadowOf(app).nextStartedService.component)
    // Flags 0, start id 1.
    service.create().startCommand(0, 1)
    idle()
    return service
}

/** Taps the keypad buttons showing these labels; the keypad layouts give their buttons no ids. */
fun press(activity: Activity, vararg labels: String) = labels.forEach { label ->
    buttons(activity.window.decorView).first { it.text == label }.performClick()
}

/**
 * Depth-first walk collecting every Button in view order; press uses the first one whose text
 * matches.
 */
fun buttons(view: View): List<Button> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) } else listOfNotNull(view as? Button)

fun move(x: Float, y: Float, z: Float) {
    val sensors = app.getSystemService(SensorManager::class.java)
    // One reading with the given axis values, delivered to every listener registered on the sensor
    // manager.
    val event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(x, y, z)).build()
    shadowOf(sensors).sendSensorEventToListeners(event)
}

@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = openAlarmPage()
    }

    @Test
    fun alarmButtonCountsDownThenArmsServiceInForeground() {
        val service = arm(activity)

        // The foreground notification's tap intent opens MainActivity.
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(AlarmState.ARMED, service.get().alarmState)
        assertEquals(activity.getString(R.string.alarm_armed), text(activity, R.id.alarmTitle))
        // Arming leaves the navigation INVISIBLE, the value MainActivity.enableMainNavigation sets
        // for hidden, and locks the PIN switch.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        assertFalse(activity.findViewById<MainSwitch>(R.id.pinCodeSwitch).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainTimer).visibility)
    }

    @Test
    fun motionSoundsAlarmAtFullVolumeHeldByObserver() {
        val service = arm(activity)
        // Drops activities started so far, so the check below sees only the one the alarm starts.
        shadowOf(app).clearNextStartedActivities()

        // 3² + 12² = 153, above 11² = 121.
        move(0f, 3f, 12f)
        idle()

        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(AlarmState.ALARM, service.get().alarmState)
        assertEquals(activity.getString(R.string.alarm_activated), text(activity, R.id.alarmTitle))
        // The alarm raises the music stream to its maximum, whatever the user's 5 was.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(players.last().isLooping)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        // The HardwareUtils alarm pattern, repeating from index 0.
        assertArrayEquals(longArrayOf(0, 1000, 500), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Lowers the volume and notifies a key under Settings.System.CONTENT_URI, which
        // AudioVolumeObserver watches with descendants; the alarm is expected to push the volume
        // back to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        idle()
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun removedCustomSoundGivesWayToBundledSound() {
        val default = settings.alarmSoundUri!!
        val removed = Uri.fromFile(File(app.filesDir, "removed.mp3"))
        // Setting this data source on a shadow player now throws, as it would for a sound file
        // that no longer exists.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, removed), FileNotFoundException())
        settings.alarmSoundUri = removed.toString()
        val service = arm(activity)

        move(0f, 3f, 12f)
        idle()

        assertEquals(AlarmState.ALARM, service.get().alarmState)
        // The newest player holds the default sound, so the service retried with it after the
        // failure.
        assertEquals(DataSource.toDataSource(app, Uri.parse(default)), shadowOf(players.last()).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
    }

    @Test
    fun unpluggingSoundsAlarmWhenChargeSwitchIsOn() {
        // Tapping the switch is what stores the setting, as checked on the next line.
        activity.findViewById<MainSwitch>(R.id.chargeSwitch).performClick()
        assertTrue(settings.isChargeAlarmEnabled)
        val service = arm(activity)

        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()

        assertEquals(AlarmState.ALARM, service.get().alarmState)
    }

    @Test
    fun unpluggingIsIgnoredWhenChargeSwitchIsOff() {
        // The charge switch is left off, so unplugging must leave the alarm ARMED.
        val service = arm(activity)

        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()

        assertEquals(AlarmState.ARMED, service.get().alarmState)
    }

    @Test
    fun enabledDelayHoldsAlarmForItsSeconds() {
        settings.isAlarmDelayEnabled = true
        settings.alarmDelayValue = 5
        val service = arm(activity)

        // 15² = 225 is past the threshold and starts the 5 s delay.
        move(0f, 0f, 15f)
        // At 4.9 s the alarm is still held and the volume untouched; after 100 ms more, at 5.0 s,
        // it sounds.
        idle(4900)
        assertEquals(AlarmState.DELAYED_ALARM, service.get().alarmState)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        idle(100)
        assertEquals(AlarmState.ALARM, service.get().alarmState)
    }

    @Test
    fun motionThresholdIsElevenMetresPerSecondSquared() {
        val service = arm(activity)

        move(6.3f, 6.3f, 6.3f) // 119 < 121
        idle()
        assertEquals(AlarmState.ARMED, service.get().alarmState)
        move(6.4f, 6.4f, 6.4f) // 122.9 > 121
        idle()
        assertEquals(AlarmState.ALARM, service.get().alarmState)
    }

    @Test
    fun stoppingServiceRestoresUserVolumeAfterBurstOfMotion() {
        val service = arm(activity)
        // Two readings of magnitude 20 arrive before any idle, so the trigger runs twice in a row;
        // the user volume of 5 must still be the one restored.
        move(0f, 0f, 20f)
        move(0f, 20f, 0f)
        idle()

        // Destroying the service ends the alarm: the volume goes back to 5, the player is released
        // to END and the vibration is cancelled.
        service.destroy()

        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun stoppingServiceRestoresUserVolumeAfterLiftAndUnplug() {
        settings.isChargeAlarmEnabled = true
        val service = arm(activity)
        // 2² + 9² + 8² = 149 > 121, and the unplug follows at once, so two triggers reach the
        // service within the same 200 ms.
        move(2f, 9f, 8f)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle(200)

        service.destroy()

        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun timerHidesUnusedUnitsAndCountsAllHours() {
        arm(activity)
        val timer = activity.findViewById<MainTimer>(R.id.mainTimer)

        // 5000 ms shows the seconds alone, with hours and minutes hidden.
        timer.setTime(5_000)
        assertEquals(listOf("5"), visibleTexts(timer))
        // 61 h 2 min 5 s = 219,725,000 ms. Hours are not wrapped at 24, and minutes and seconds
        // are padded to two digits.
        timer.setTime(61 * 3_600_000L + 125_000)
        assertEquals(listOf("61", "h", "02", "min", "05"), visibleTexts(timer))
    }
}
