/*
 * Contract the presenter uses to drive the sound screen: render rows, mark the selection, supply
 * default sounds and a RingtoneManager, and show an ad.
 */
package com.landatec.donttouchmyphone.ui.setting.sound

import android.media.RingtoneManager
import com.landatec.donttouchmyphone.base.BaseView
import com.landatec.donttouchmyphone.data.model.AlarmSound

interface SoundSettingView : BaseView {

    fun setAlarmList(alarmSounds: ArrayList<AlarmSound>)

    fun setSelectedAlarm(selectedAlarm: AlarmSound)

    fun getDefaultSounds(): ArrayList<AlarmSound>

    fun getRingtoneManager(): RingtoneManager

    fun showInterstitialAd()
}
