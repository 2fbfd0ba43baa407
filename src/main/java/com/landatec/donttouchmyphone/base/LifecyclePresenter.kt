/*
 * Callbacks a screen sends its presenter when its view appears and goes.
 */
package com.landatec.donttouchmyphone.base

interface LifecyclePresenter {
    fun onViewCreated()
    fun onViewDestroyed()
}
