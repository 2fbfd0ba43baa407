/*
 * Builds and persists the alarm sound selection for the sound settings screen. updateAlarmSounds
 * merges, in this order, the custom sounds stored as a Gson JSON array in SettingsManager, the
 * view's default sounds and the device's alarm ringtones, then pushes the list and the saved
 * selection to the view. Choosing or adding a sound writes it through SettingsManager before the
 * view is updated. Custom sounds whose file no longer exists are removed from storage while the
 * list is built.
 */
package com.landatec.donttouchmyphone.ui.setting.sound

import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import com.landatec.donttouchmyphone.base.BasePresenter
import com.landatec.donttouchmyphone.data.SettingsManager
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.data.model.AlarmSoundType
import com.landatec.donttouchmyphone.util.StringUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

class SoundSettingPresenter(private val view: SoundSettingView) : BasePresenter(view) {

    private val settingsManager by lazy { SettingsManager(sharedPreferences) }
    /**
     * The TypeToken keeps the generic element type, so Gson builds AlarmSound objects rather than
     * maps.
     */
    private val alarmSoundsType: Type = object : TypeToken<ArrayList<AlarmSound>>() {}.type

    fun updateAlarmSounds() {
        val allSounds = ArrayList<AlarmSound>()
        allSounds.addAll(getValidCustomSounds())
        allSounds.addAll(view.getDefaultSounds())
        allSounds.addAll(getSystemAlarmSounds())
        view.setAlarmList(allSounds)
        // The selection has to follow setAlarmList, because setSelectedAlarm indexes the new rows.
        view.setSelectedAlarm(settingsManager.getAlarmSound())
    }


    fun setAlarmSound(alarmSound: AlarmSound) {
        settingsManager.setAlarmSound(alarmSound)
        view.setSelectedAlarm(alarmSound)
    }


    fun onCustomSoundSaved(uri: Uri, name: String) {
        val alarmSound = AlarmSound(name, uri.toString(), AlarmSoundType.CUSTOM)

        val alarmSounds: ArrayList<AlarmSound> = Gson().fromJson(settingsManager.customAlarmSoundJsonArray, alarmSoundsType)
        // Saving the same sound again keeps a single entry, as judged by AlarmSound equality.
        if (!alarmSounds.contains(alarmSound))
            alarmSounds.add(alarmSound)

        settingsManager.customAlarmSoundJsonArray = Gson().toJson(alarmSounds)
        settingsManager.setAlarmSound(alarmSound)

        // The list is rebuilt so that the new sound appears already checked; the ad is shown
        // afterward.
        updateAlarmSounds()
        view.showInterstitialAd()
    }

    private fun getValidCustomSounds(): ArrayList<AlarmSound> {
        val alarmSounds: ArrayList<AlarmSound> = Gson().fromJson(settingsManager.customAlarmSoundJsonArray, alarmSoundsType)

        val iterator = alarmSounds.iterator()
        while (iterator.hasNext()) {
            val alarm = iterator.next()
            val filePath = StringUtils.getFilePathFromUriString(alarm.stringUri)
            // Only entries whose uri yields a file path are checked, and a null path keeps the
            // entry. If a removed sound is the current alarm, the first default sound takes its
            // place.
            if (filePath != null && !(File(filePath).exists())) {
                if (alarm.stringUri == settingsManager.alarmSoundUri) {
                    setAlarmSound(view.getDefaultSounds().first())
                }
                iterator.remove()
                // Storage is rewritten after each removal, so the pruned list is saved even if the
                // loop stops early.
                settingsManager.customAlarmSoundJsonArray = Gson().toJson(alarmSounds)
            }
        }
        return alarmSounds
    }

    private fun getSystemAlarmSounds(): ArrayList<AlarmSound> {
        val manager = view.getRingtoneManager()
        manager.setType(RingtoneManager.TYPE_ALARM)
        val cursor = manager.cursor
        val result = ArrayList<AlarmSound>()
        while (cursor.moveToNext()) {
            val id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
            // The playable uri is the base uri from the cursor column plus "/" and the row id.
            val uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + id
            val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))

            result.add(AlarmSound(title, uri, AlarmSoundType.SYSTEM_ALARM))
        }

        return result
    }
}
