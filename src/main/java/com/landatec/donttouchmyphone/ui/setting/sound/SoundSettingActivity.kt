/*
 * Shows the alarm-sound picker screen. On each resume the presenter rebuilds the list of sounds,
 * and the activity renders them as radio rows; a tapped row is previewed through one shared
 * MediaPlayer and then saved as the alarm. The add menu action gets storage read permission, opens
 * the system document picker for audio, copies the picked file into the app's files directory and
 * passes the copy's file uri to the presenter. A banner ad loads on create, and an interstitial is
 * preloaded and shown only when the presenter asks. selectedItemIndex ties setAlarmList to
 * setSelectedAlarm, so the list must be set before the selection.
 */
package com.landatec.donttouchmyphone.ui.setting.sound

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseActivity
import com.landatec.donttouchmyphone.data.DefaultAlarmSounds
import com.landatec.donttouchmyphone.data.model.AlarmSound
import com.landatec.donttouchmyphone.ui.dialog.MessageDialog
import com.landatec.donttouchmyphone.util.StringUtils
import com.landatec.donttouchmyphone.views.RadioButtonAlarmItem
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SoundSettingActivity : BaseActivity<SoundSettingPresenter>(), SoundSettingView {

    /**
     * Loaded in setupAds and again before the picker opens if it is neither loading nor loaded; it
     * is displayed only through showInterstitialAd.
     */
    private val interstitialAd = InterstitialAd(this)
    /**
     * Rows in the same order as the list last passed to setAlarmList; selectedItemIndex indexes
     * into this list.
     */
    private var radioButtonItems = ArrayList<RadioButtonAlarmItem>()
    /**
     * One player is reused for every preview: playSound resets it before each new source, onPause
     * stops it and onDestroy releases it.
     */
    private var mediaPlayer = MediaPlayer()
    /**
     * -1 until the first match in setSelectedAlarm; while it is -1, the next selection also
     * scrolls its row into view.
     */
    private var selectedItemIndex = -1

    companion object {

        /**
         * Request codes are matched in onRequestPermissionsResult and onActivityResult, so each
         * flow only reacts to its own result.
         */
        private const val REQUEST_EXTERNAL_PERMISSION_CODE = 101
        private const val REQUEST_CUSTOM_ALARM_CODE = 80

        fun start(context: Context) {
            context.startActivity(Intent(context, SoundSettingActivity::class.java))
        }

    }

    override fun getLayoutRes(): Int = R.layout.activity_setting_sound

    override fun createPresenter(): SoundSettingPresenter = SoundSettingPresenter(this)

    override fun getRootView(): View = findViewById<RelativeLayout>(R.id.rootLayout)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        setupAds()
    }

    override fun onPause() {
        super.onPause()
        // Silences any preview when the screen leaves the foreground.
        mediaPlayer.stop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the document picker or the app settings screen
        // shows a fresh list, with missing custom files already pruned by the presenter.
        presenter.updateAlarmSounds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onPause only stops the preview; the player itself is freed with the screen.
        mediaPlayer.release()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.mainToolbar))
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationIcon(R.drawable.ic_back_arrow)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.toolbarTitle)!!.text = getString(R.string.alarm_sound)
    }

    private fun setupAds() {
        MobileAds.initialize(this)
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())

        //Bottom Ad
        val bannerAdView: AdView = findViewById(R.id.bannerAdView)
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)

        //Full Screen Ad
        interstitialAd.adUnitId = resources.getString(R.string.ad_mob_sound_activity_interstitial)

        // The ad unit id is set just above and must be in place before this first load.
        prepareInterstitialAd()
    }

    private fun prepareInterstitialAd() {
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun showInterstitialAd() {
        // If the ad has not finished loading, nothing is shown and no retry is made here.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.alarm_setting_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The add action starts the custom sound flow: permission check, then the document
            // picker.
            R.id.action_add -> {
                getCustomSound()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Replaces all rows; selectedItemIndex is not reset here, so setSelectedAlarm must run after
     * this with the new list.
     */
    override fun setAlarmList(alarmSounds: ArrayList<AlarmSound>) {
        radioButtonItems.clear()
        // Old rows are removed so that repeated onResume calls do not stack duplicate rows.
        findViewById<LinearLayout>(R.id.soundsLabel).removeAllViews()
        for (alarmSound in alarmSounds) {
            val radioButtonAlarmItem = RadioButtonAlarmItem(this)
            radioButtonAlarmItem.setAlarmSoundItem(alarmSound)
            // Each listener captures its own sound: a tap previews it, then the presenter stores
            // it and calls setSelectedAlarm back to move the check mark.
            radioButtonAlarmItem.setOnClickListener {
                playSound(alarmSound.stringUri)
                presenter.setAlarmSound(alarmSound)
            }
            radioButtonItems.add(radioButtonAlarmItem)
            findViewById<LinearLayout>(R.id.soundsLabel).addView(radioButtonAlarmItem)
        }
    }

    override fun setSelectedAlarm(selectedAlarm: AlarmSound) {

        // Unchecks the previous row only when it holds a different sound; with -1, or an index left
        // from a longer list before a rebuild, there is nothing to uncheck.
        if (selectedItemIndex in radioButtonItems.indices && radioButtonItems[selectedItemIndex].alarmSound != selectedAlarm) {

            radioButtonItems[selectedItemIndex].setIsChecked(false)
        }

        var i = 0
        while (i < radioButtonItems.size) {

            // Rows match by stringUri, while the uncheck step above compares whole AlarmSound
            // objects; the first row with the uri wins. For example, if the saved uri is in row 3
            // of 6, row 3 is checked and selectedItemIndex becomes 3.
            if (radioButtonItems[i].alarmSound?.stringUri == selectedAlarm.stringUri) {
                if (selectedItemIndex < 0) {
                    // Posting defers the scroll until layout has run, so the row's top is
                    // measured; with the index already set on later calls, taps and resumes do not
                    // scroll.
                    findViewById<ScrollView>(R.id.scrollView).post {
                        findViewById<ScrollView>(R.id.scrollView).scrollTo(0, radioButtonItems[i].top)
                    }
                }
                radioButtonItems[i].setIsChecked(true)
                selectedItemIndex = i
                break
            }
            i++
        }
    }

    override fun getDefaultSounds(): ArrayList<AlarmSound> {
        return DefaultAlarmSounds.getDefaultSounds(this)
    }

    override fun getRingtoneManager(): RingtoneManager {
        return RingtoneManager(this)
    }

    private fun getCustomSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A consumed or failed interstitial is requested again here, so one may be ready to
            // show after the new sound is saved.
            if (!interstitialAd.isLoading && !interstitialAd.isLoaded) {
                prepareInterstitialAd()
            }
            startGetSoundIntent()

        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), REQUEST_EXTERNAL_PERMISSION_CODE
            )
        }
    }

    private fun startGetSoundIntent() {
        // Opens the system picker for openable audio; the chosen uri comes back in
        // onActivityResult under REQUEST_CUSTOM_ALARM_CODE.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "audio/*"
        startActivityForResult(intent, REQUEST_CUSTOM_ALARM_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_EXTERNAL_PERMISSION_CODE) {
            if (requestCode == REQUEST_EXTERNAL_PERMISSION_CODE) {
                // Reads the current permission state instead of grantResults; if granted, the
                // picker opens, and if not, a dialog points the user to the app's settings.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startGetSoundIntent()
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    showSettingsDialog()
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or an intent without data leaves the list unchanged.
        if (requestCode == REQUEST_CUSTOM_ALARM_CODE && resultCode == Activity.RESULT_OK && data != null) {

            val sourceUri = data.data
            if (sourceUri != null) {
                // The same name is used both for the copied file and as the sound's display name
                // in the presenter.
                val fileName = StringUtils.getFileNameFromUri(sourceUri, contentResolver, getString(R.string.my_sound))
                val uri = saveInAppDirectory(sourceUri, fileName)
                if (uri != null)
                    presenter.onCustomSoundSaved(uri, fileName)
                else
                    showCustomSoundFailedDialog()

                // Scrolls to the top, where the presenter lists custom sounds first.
                findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
            }
        }
    }

    // Copies the picked sound into the app's files directory and returns the copy's uri
    private fun saveInAppDirectory(sourceUri: Uri, fileName: String): Uri? {

        // A uri with no path gives null, which the caller turns into the failure dialog.
        if (sourceUri.path.isNullOrBlank())
            return null

        var fileResult: Uri? = null

        val destFile = File("${filesDir.absoluteFile}/$fileName")
        // A name that would resolve outside filesDir gives null; for example, a name such as
        // "../x.mp3" canonicalizes to filesDir's parent and fails the prefix check. A name already
        // present is overwritten, since FileOutputStream truncates.
        if (!destFile.canonicalPath.startsWith(filesDir.canonicalPath + File.separator))
            return null

        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        // Any exception while opening or copying is swallowed and leaves fileResult null, so the
        // caller shows the failure dialog.
        try {
            contentResolver.openInputStream(sourceUri).use { input ->
                FileOutputStream(destFile).use { output -> input?.copyTo(output, 4096)
                    // The uri is set only after copyTo returns, inside both use blocks.
                    fileResult = Uri.fromFile(destFile)
                }
            }
        } catch (e: Exception) { }

        return fileResult
    }

    /**
     * The button opens this app's details page in system settings, where storage access can be
     * granted; coming back triggers onResume.
     */
    private fun showSettingsDialog() {
        MessageDialog.newInstance().apply {
            description = this@SoundSettingActivity.getString(R.string.storage_permission_required_message)
            button = this@SoundSettingActivity.getString(R.string.settings)

            clickListener = {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                this@SoundSettingActivity.startActivity(intent)
            }
        }.show(supportFragmentManager, MessageDialog::class.java.name)
    }

    /**
     * Shown when saveInAppDirectory returned null, with no change to the stored selection.
     */
    private fun showCustomSoundFailedDialog() {
        MessageDialog.newInstance().apply {
            description = this@SoundSettingActivity.getString(R.string.custom_sound_set_failed_description)
            icon = R.drawable.ic_bell
        }.show(supportFragmentManager, MessageDialog::class.java.name)
    }

    private fun playSound(stringUri: String) {

        // Reset returns the player to the idle state from any prior state, which setDataSource
        // requires.
        mediaPlayer.reset()

        try {
            mediaPlayer.setDataSource(this, Uri.parse(stringUri))
            // Prepare is synchronous and blocks the main thread until the source is ready.
            mediaPlayer.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            // An unplayable sound is not started, as the player was never prepared.
            return
        }

        mediaPlayer.start()
    }
}
