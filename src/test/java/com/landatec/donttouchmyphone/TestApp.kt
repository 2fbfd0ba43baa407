package com.landatec.donttouchmyphone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landatec.donttouchmyphone.data.SharedPreferencesSingleton
import com.google.android.gms.ads.InterstitialAd
import com.landatec.donttouchmyphone.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Kept so resume() can drive the lifecycle of an activity started earlier.
 */
private val controllers = HashMap<Activity, ActivityController<Activity>>()

/**
 * Starts the launcher activity and follows the activities it starts; returns the one left open.
 */
fun launchApp(): Activity {
    val context = RuntimeEnvironment.getApplication()
    // The launcher activity declared in the manifest.
    var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
    var activity: Activity? = null
    while (intent != null) {
        // setup() runs create, start and resume and makes the window visible.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        // Runs posted work, so starts made from it are seen below.
        shadowOf(Looper.getMainLooper()).idle()
        activity = controller.get()
        controllers[activity] = controller
        // Consumes the next started intent. The loop stops at the first activity that starts
        // nothing, and that activity is returned even if it finished itself.
        intent = shadowOf(activity).nextStartedActivity
    }
    // Throws when the package has no launcher intent.
    return activity!!
}

/**
 * Starts the app with the tutorial already completed: it opens on the main screen.
 */
fun launchMainScreen(): MainActivity {
    // commit() writes synchronously, so the flag is in place before the launch reads it.
    SharedPreferencesSingleton.sharedPreferences.edit().putBoolean(SharedPreferencesSingleton.KEY_TUTORIAL_COMPLETED, true).commit()
    // The cast fails if any other activity ends up last.
    return launchApp() as MainActivity
}

/**
 * The host brings an activity that launchApp started back to the front, as when the activity
 * started from it closes.
 */
fun resume(activity: Activity) {
    // getValue throws for an activity not started by launchApp. The sequence mirrors returning
    // from an activity started on top.
    controllers.getValue(activity).pause().stop().restart().start().resume()
    shadowOf(Looper.getMainLooper()).idle()
}

fun visibleTexts(view: View): List<String> = when {
    // isShown is false when the view or any ancestor is hidden, so hidden subtrees contribute
    // nothing.
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** The ad SDK's interstitial, loaded at once (offline it never loads); counts show(). */
@Implements(InterstitialAd::class)
class LoadedInterstitialAd {
    /**
     * Static across tests, so each test resets it before counting.
     */
    companion object { var shown = 0 }
    /**
     * Lets showInterstitialAd reach show() without any network.
     */
    @Implementation fun isLoaded() = true
    @Implementation fun show() { shown++ }
}
