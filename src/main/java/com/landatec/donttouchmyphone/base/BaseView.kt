/*
 * Contract that presenters use to drive a screen: its layout and root view, one-time view setup,
 * messages and an optional progress bar.
 */
package com.landatec.donttouchmyphone.base

import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

interface BaseView {
    @LayoutRes
    fun getLayoutRes(): Int

    fun getRootView(): View

    fun setupViews() {}

    fun showToast(message: String)

    fun showToast(@StringRes messageRes: Int)

    fun showSnackbar(message: String)

    fun showSnackbar(@StringRes messageRes: Int)

    /**
     * Null by default, so show and hide do nothing unless this is overridden.
     */
    fun getProgressBar(): View? = null

    fun showProgressBar() {
        getProgressBar()?.visibility = VISIBLE
    }

    fun hideProgressBar() {
        getProgressBar()?.visibility = INVISIBLE
    }
}
