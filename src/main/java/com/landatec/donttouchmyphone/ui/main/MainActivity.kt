/*
 * Hosts the app's main screen and gates it behind the tutorial flag kept in shared preferences.
 * When the flag is unset, onCreate returns before any setup, so the ad and pager setup below only
 * runs for users who have finished onboarding. Two listeners keep the bottom navigation and the
 * pager in step in both directions. The interstitial must be loaded through prepareInterstitialAd
 * before showInterstitialAd, or an intent from resume, can display it.
 */
package com.landatec.donttouchmyphone.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.Alarmable
import com.landatec.donttouchmyphone.base.BaseActivity
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.landatec.donttouchmyphone.ui.main.alarm.AlarmFragment
import com.landatec.donttouchmyphone.ui.main.settings.SettingsFragment
import com.landatec.donttouchmyphone.ui.main.tutorial.TutorialFragment
import com.landatec.donttouchmyphone.ui.onboard.OnboardActivity

/**
 * Main screen: the alarm, tutorial and settings pages in a pager, chosen by the bottom navigation.
 * Opens the onboarding instead while the tutorial has not been completed.
 */
class MainActivity : BaseActivity<MainPresenter>(), MainView, Alarmable {

    companion object {
        /**
         * Extra read in onNewIntent; when it is absent it reads as false, so start never triggers
         * the ad.
         */
        private const val KEY_SHOW_INTERSTITIAL_AD = "KEY_SHOW_INTERSTITIAL_AD"

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        /**
         * Brings the running main screen back to the front; showInterstitialAd true shows the ad
         * once it is back.
         */
        fun resume(context: Context, showInterstitialAd: Boolean) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                // With CLEAR_TOP plus SINGLE_TOP, activities above a running MainActivity are
                // finished, and that instance receives the intent through onNewIntent instead of
                // being recreated.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(KEY_SHOW_INTERSTITIAL_AD, showInterstitialAd)
            })
        }
    }

    /**
     * Only assigned in setupAds, so prepareInterstitialAd and showInterstitialAd need onCreate to
     * have passed the tutorial check.
     */
    private lateinit var interstitialAd: InterstitialAd

    override fun createPresenter() = MainPresenter(this)
    override fun getRootView(): View = findViewById(R.id.rootLayout)
    override fun getLayoutRes() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key reads as false, so a fresh install always goes to onboarding first.
        if (!SharedPreferencesSingleton.sharedPreferences.getBoolean(SharedPreferencesSingleton.KEY_TUTORIAL_COMPLETED, false)) {
            OnboardActivity.start(this)
            finish()
            // Returning here skips setupAds and setupViewPager for the activity that is finishing.
            return
        }
        setupAds()
        setupViewPager()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only reached when an existing instance is reused, as resume does; a fresh launch never
        // checks the extra.
        if (intent.getBooleanExtra(KEY_SHOW_INTERSTITIAL_AD, false)) {
            showInterstitialAd()
        }
    }

    private fun setupAds() {
        MobileAds.initialize(this)
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.ad_mob_main_activity_interstitial)
    }

    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Fragments are added in page order: alarm at 0, tutorial at 1, settings at 2.
        viewPager.adapter = ViewPagerFragmentAdapter(supportFragmentManager, lifecycle).apply {
            addFragment(AlarmFragment.newInstance())
            addFragment(TutorialFragment.newInstance())
            addFragment(SettingsFragment.newInstance())
        }
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            viewPager.currentItem = item.order
            true
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The reverse mapping takes the menu item at the page's index, so menu index and
                // page position must agree as well.
                bottomNavigation.menu.getItem(position).isChecked = true
            }
        })
    }

    /**
     * Hides or shows the bottom navigation; while it is hidden the pages cannot be swiped either.
     */
    fun enableMainNavigation(isVisible: Boolean, isAnimated: Boolean) {
        findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = isVisible
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Animates only when the visibility actually changes. Hiding a visible bar fades it from 1
        // to 0 over 300 ms, while hiding an already hidden bar just sets it.
        if (isAnimated && (bottomNavigation.visibility == View.VISIBLE) != isVisible) {
            bottomNavigation.startAnimation((if (isVisible) AlphaAnimation(0f, 1f) else AlphaAnimation(1f, 0f)).apply { duration = 300 })
        }
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        bottomNavigation.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    fun prepareInterstitialAd() {
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitialAd() {
        // If loading has not finished or has failed, nothing is shown and no new load is started.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }

    override fun showAlarmFragment() {
        // Position 0 is the alarm page, added first in setupViewPager.
        findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
    }
}
