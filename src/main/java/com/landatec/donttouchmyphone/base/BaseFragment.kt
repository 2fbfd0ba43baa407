/*
 * Does the same for fragments: onCreateView inflates getLayoutRes without attaching it to the
 * container, and the presenter is told once the view exists and again just before it is destroyed.
 * The lazy presenter lives as long as the fragment, so if the view is recreated, the same
 * presenter gets onViewCreated again and setupViews runs again.
 */
package com.landatec.donttouchmyphone.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

/**
 * Base class for fragments. Includes {@link BasePresenter} and implements {@link BaseView}
 * */
abstract class BaseFragment<T : BasePresenter> : Fragment(), BaseView, Logger {

    protected val presenter by lazy { createPresenter() }

    abstract fun createPresenter(): T

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onViewCreated()
    }

    override fun onDestroyView() {
        presenter.onViewDestroyed()
        super.onDestroyView()
    }

    override fun showToast(message: String) {
        // requireContext throws IllegalStateException if it is called while the fragment is not
        // attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(messageRes: Int) {
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }

    override fun showSnackbar(message: String) {
        Snackbar.make(getRootView(), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showSnackbar(messageRes: Int) {
        Snackbar.make(getRootView(), messageRes, Snackbar.LENGTH_SHORT).show()
    }
}
