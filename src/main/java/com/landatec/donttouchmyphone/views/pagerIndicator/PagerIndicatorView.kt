/*
 * Keeps the page index and scroll offset reported by a ViewPager2PagerListener and invalidates on
 * each scroll event. onDraw hands the view's size, the page count and these two values to
 * PagerIndicator. Until setPager is called nothing is drawn, since the page count comes from the
 * pager.
 */
package com.landatec.donttouchmyphone.views.pagerIndicator

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R

/**
 * Draws the pages of a pager as dots with PagerIndicator, following the pager while it scrolls.
 */
class PagerIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val indicator = PagerIndicator().apply {
        setType(PagerIndicator.TYPE_CIRCLE)
        setItemSize(resources.getDimensionPixelSize(R.dimen.dp_8))
        itemLength = resources.getDimension(R.dimen.dp_16)
        itemPadding = resources.getDimension(R.dimen.dp_4)
        setColorBackground(ContextCompat.getColor(context, R.color.colorTextDisable))
        setColorFocused(ContextCompat.getColor(context, R.color.colorAccent))
    }

    private var pager: ViewPager2PagerListener? = null
    private var currentItem = 0
    /**
     * Fraction of the way from currentItem toward the next page, as given by onPageScrolled.
     */
    private var scrollPosition = 0f

    fun setPager(pager: ViewPager2PagerListener) {
        this.pager = pager
        // Seeds the index so the first draw is right before any scroll happens.
        currentItem = pager.getCurrentItem()
        pager.setOnPageScrolledListener { position, positionOffset ->
            currentItem = position
            scrollPosition = positionOffset
            invalidate()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no pager there is no count, so nothing is drawn.
        val count = pager?.getCount() ?: return
        indicator.setBounds(width, height)
        indicator.draw(canvas, count, currentItem, scrollPosition)
    }
}
