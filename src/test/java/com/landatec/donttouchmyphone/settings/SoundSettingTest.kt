/*
 * Robolectric tests for the alarm-sound screen opened from the settings page. SoundsProvider is
 * registered under the "media" and "docs" authorities before each test, so both the system sound
 * query and the picked document resolve to it. The tests cover previewing and storing a bundled
 * sound, copying a picked document into app storage as a custom sound, dropping custom sounds
 * whose file has gone, and the dialogs shown for a refused storage permission and for a failed
 * copy. The add and pick helpers must run in that order: add answers the permission request, and
 * pick answers the document picker that a granted permission leads to.
 */
package com.landatec.donttouchmyphone.settings

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_SOUND_NAME
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_SOUND_TYPE
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_ALARM_SOUND_URI
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton.KEY_CUSTOM_ALARMS
import com.landatec.donttouchmyphone.ui.setting.sound.SoundSettingActivity
import com.landatec.donttouchmyphone.resume
import com.landatec.donttouchmyphone.visibleTexts
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileNotFoundException

/** Stands in for the media store (one system alarm sound) and for the document picker's provider. */
class SoundsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns a cursor that has exactly the requested columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(projection).apply {
            // A path starting with "/external" gets no rows; any other path gets one row with _id
            // 7, a display name of "siren.ogg" and "Morning alarm" in every other column. The app
            // therefore lists one system sound, "Morning alarm", and names a copied document
            // "siren.ogg".
            if (!uri.path!!.startsWith("/external")) addRow(projection!!.map { if (it == "_id") 7 else if (it == OpenableColumns.DISPLAY_NAME) "siren.ogg" else "Morning alarm" })
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A document whose last path segment is "unreadable" cannot be opened, which makes the
        // app's copy fail.
        if (uri.lastPathSegment == "unreadable") throw FileNotFoundException()
        // Every other open rewrites the cache file "picked" with the text "ogg data" and serves it
        // read-only; the custom-sound test checks for this text in the copy.
        val file = File(context!!.cacheDir, "picked").apply { writeText("ogg data") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SoundSettingTest {
    /**
     * The Robolectric application, used for package paths, files and permission grants.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so both authorities resolve before any screen queries them.
     */
    @Before
    fun providers() {
        Robolectric.setupContentProvider(SoundsProvider::class.java, "media")
        Robolectric.setupContentProvider(SoundsProvider::class.java, "docs")
    }

    /**
     * Opens the sound screen from the intent that the settings row started and returns the
     * controller, so that a test can pause and resume the screen later.
     */
    private fun openSounds(main: Activity): ActivityController<SoundSettingActivity> {
        row(main, R.id.alarmSound).performClick()
        return Robolectric.buildActivity(SoundSettingActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * The rows of the sound list under R.id.soundsLabel.
     */
    private fun rows(sounds: Activity) = rows(sounds, R.id.soundsLabel)

    private fun names(sounds: Activity) = rows(sounds).map { it.findViewById<TextView>(R.id.name).text.toString() }

    private fun checked(sounds: Activity) = checked(sounds, R.id.soundsLabel)

    /**
     * The stored name, URI and type of the selected sound, each null when it is not stored.
     */
    private fun stored() = listOf(KEY_ALARM_SOUND_NAME, KEY_ALARM_SOUND_URI, KEY_ALARM_SOUND_TYPE).map { prefs.getString(it, null) }

    /** Taps add; the system grants or refuses the storage permission asked for. */
    private fun add(sounds: Activity, granted: Boolean) {
        shadowOf(sounds).clickMenuItem(R.id.action_add)
        // The menu tap is expected to request only READ_EXTERNAL_STORAGE; the assertion below pins
        // that down.
        val request = shadowOf(sounds).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The grant is made on the application so that the permission checks the app makes after
        // the callback see the same outcome as the result it is handed.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Robolectric does not answer permission requests, so the result is delivered to the
        // activity directly, with the request code it asked with.
        sounds.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
    }

    private fun pick(sounds: Activity, document: String) {
        val picker = shadowOf(sounds).nextStartedActivityForResult
        // The picker must be an ACTION_OPEN_DOCUMENT request for any audio type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "audio/*", picker.intent.action to picker.intent.type)
        shadowOf(sounds).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/document/$document")))
        idle()
    }

    @Test
    fun bundledSoundChosenIsPreviewedStoredAndShownOnSettings() {
        // Collects every MediaPlayer that the screen creates, so the preview can be checked.
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        val policeUri = Uri.parse("android.resource://${app.packageName}/${R.raw.police_siren}")
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // here it is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, policeUri), ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = openSettings()
        val sounds = openSounds(main).get()
        // The four bundled sounds come first and the provider's single system row comes last.
        assertEquals(listOf("Bank alarm", "Police siren", "Nuclear alarm", "Submarine alarm", "Morning alarm"), names(sounds))
        assertEquals(listOf("Bank alarm"), checked(sounds))
        assertTrue(sounds.findViewById<AdView>(R.id.bannerAdView).isLoading)

        rows(sounds)[1].performClick()
        assertEquals(listOf("Police siren"), checked(sounds))
        // Exactly one player was made, and it has started, so the tap previews the sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(DataSource.toDataSource(app, policeUri), players.single().dataSource)
        // A bundled choice is stored with its android.resource URI and the type DEFAULT.
        assertEquals(listOf("Police siren", policeUri.toString(), "DEFAULT"), stored())
        sounds.finish()
        resume(main)
        assertTrue(visibleTexts(row(main, R.id.alarmSound)).contains("Police siren"))
    }

    @Test
    fun customSoundAddedFromPickedDocumentAndDroppedWhenItsFileIsGone() {
        val controller = openSounds(openSettings())
        val sounds = controller.get()
        add(sounds, granted = true)
        pick(sounds, "42")
        // The copy lands in filesDir under the provider's display name, and its content is the
        // provider's "ogg data".
        val copy = File(sounds.filesDir, "siren.ogg")
        val uri = Uri.fromFile(copy).toString()
        assertEquals("ogg data", copy.readText())
        assertEquals(listOf("siren.ogg", uri, "CUSTOM"), stored())
        assertTrue(prefs.getString(KEY_CUSTOM_ALARMS, "")!!.contains(uri))
        // A custom sound is listed ahead of the bundled ones and becomes the selection.
        assertEquals("siren.ogg", names(sounds).first())
        assertEquals(listOf("siren.ogg"), checked(sounds))

        copy.delete()
        // Pausing and then resuming makes the screen recheck its custom files, so the deleted copy
        // is dropped here.
        controller.pause().resume()
        assertFalse(names(sounds).contains("siren.ogg"))
        assertEquals(listOf("Bank alarm"), checked(sounds))
        // The selection falls back to "Bank alarm", and the stored custom list is rewritten as an
        // empty JSON array.
        assertEquals(listOf("Bank alarm", "[]"), listOf(KEY_ALARM_SOUND_NAME, KEY_CUSTOM_ALARMS).map { prefs.getString(it, null) })
    }

    @Test
    fun vanishedCustomSoundFallsBackOnSettingsAndIsDroppedFromList() {
        val gone = Uri.fromFile(File(app.filesDir, "gone.ogg")).toString()
        // The custom list is stored as JSON objects with name, stringUri and type; gone.ogg is
        // never created, so the selected sound has vanished before the app starts.
        prefs.edit().putString(KEY_CUSTOM_ALARMS, """[{"name":"gone.ogg","stringUri":"$gone","type":"CUSTOM"}]""")
            .putString(KEY_ALARM_SOUND_NAME, "gone.ogg").putString(KEY_ALARM_SOUND_URI, gone).putString(KEY_ALARM_SOUND_TYPE, "CUSTOM").commit()
        val main = openSettings()
        // The settings row already shows the "Bank alarm" fallback before the sound screen is
        // opened.
        assertTrue(visibleTexts(row(main, R.id.alarmSound)).contains("Bank alarm"))
        val sounds = openSounds(main).get()
        assertFalse(names(sounds).contains("gone.ogg"))
        assertEquals(listOf("Bank alarm"), checked(sounds))
    }

    @Test
    fun droppedCustomSoundLeavesALaterSelectionChecked() {
        val kept = File(app.filesDir, "kept.ogg").apply { writeText("ogg") }
        prefs.edit().putString(KEY_CUSTOM_ALARMS, """[{"name":"kept.ogg","stringUri":"${Uri.fromFile(kept)}","type":"CUSTOM"}]""")
            .putString(KEY_ALARM_SOUND_URI, "content://media/internal/audio/media/7").commit()
        val controller = openSounds(openSettings())
        assertEquals(listOf("Morning alarm"), checked(controller.get()))
        // Deleting a custom file that is not the selected sound must drop that file from the list
        // and leave "Morning alarm" checked.
        kept.delete()
        controller.pause().resume()
        assertFalse(names(controller.get()).contains("kept.ogg"))
        assertEquals(listOf("Morning alarm"), checked(controller.get()))
    }

    @Test
    fun refusedPermissionShowsSettingsDialog() {
        val sounds = openSounds(openSettings()).get()
        add(sounds, granted = false)
        val dialog = messageDialog(sounds)!!
        // The refusal dialog shows the storage-permission message and a Settings button.
        assertEquals(listOf(sounds.getString(R.string.storage_permission_required_message), sounds.getString(R.string.settings)), visibleTexts(dialog))
        dialog.findViewById<View>(R.id.dialogButton).performClick()
        idle()
        val settings = shadowOf(sounds).nextStartedActivity
        // The button opens this app's own details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to Uri.fromParts("package", sounds.packageName, null), settings.action to settings.data)
        assertNull(messageDialog(sounds))
    }

    @Test
    fun failedCopyShowsFailureDialogWithOkButton() {
        val sounds = openSounds(openSettings()).get()
        add(sounds, granted = true)
        // "unreadable" makes openFile throw, so the copy fails.
        pick(sounds, "unreadable")
        val dialog = messageDialog(sounds)!!
        assertEquals(listOf(sounds.getString(R.string.custom_sound_set_failed_description), "OK"), visibleTexts(dialog))
        assertEquals(View.VISIBLE, dialog.findViewById<ImageView>(R.id.dialogIcon).visibility)
        // The list is unchanged, with "Bank alarm" still first and no custom entry added.
        assertEquals("Bank alarm", names(sounds).first())
        dialog.findViewById<View>(R.id.dialogButton).performClick()
        idle()
        assertNull(messageDialog(sounds))
    }
}
