/*
 * Reads the count and current index straight from the ViewPager2 on each call, and forwards only
 * onPageScrolled events.
 */
package com.landatec.donttouchmyphone.views.pagerIndicator

import androidx.viewpager2.widget.ViewPager2

/**
 * Hands a ViewPager2's page count and scroll position to a PagerIndicatorView.
 */
class ViewPager2PagerListener(private val viewPager: ViewPager2) {

    /**
     * 0 while the pager has no adapter.
     */
    fun getCount(): Int = viewPager.adapter?.itemCount ?: 0

    fun getCurrentItem(): Int = viewPager.currentItem

    fun setOnPageScrolledListener(listener: (position: Int, positionOffset: Float) -> Unit) {
        // Each call adds a further callback; none is ever removed.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                listener(position, positionOffset)
            }
        })
    }
}
