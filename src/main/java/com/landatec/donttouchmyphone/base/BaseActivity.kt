/*
 * Ties an activity to a presenter of type T, built lazily by the subclass. In onCreate the layout
 * from getLayoutRes is set first, so the presenter's onViewCreated, which calls setupViews, can
 * find the views. onDestroy tells the presenter before the activity is torn down. The toast and
 * snackbar helpers fill in BaseView, and snackbars are anchored to getRootView.
 */
package com.landatec.donttouchmyphone.base

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

/**
 * Base class for activities. Includes {@link BasePresenter} and implements {@link BaseView},
 */
abstract class BaseActivity<T : BasePresenter> : AppCompatActivity(), BaseView, Logger {

    protected val presenter by lazy { createPresenter() }

    abstract fun createPresenter(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutRes())
        presenter.onViewCreated()
    }

    override fun onDestroy() {
        presenter.onViewDestroyed()
        super.onDestroy()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    override fun showSnackbar(message: String) {
        Snackbar.make(getRootView(), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showSnackbar(messageRes: Int) {
        Snackbar.make(getRootView(), messageRes, Snackbar.LENGTH_SHORT).show()
    }

    protected fun showAlarmScreen() {}
}
