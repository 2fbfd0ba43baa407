/*
 * Shows a row of dots and marks progress by filling the first N of them. The init block reads the
 * XML attributes first, then builds the dots, then clears them with setProgress(0). This order
 * matters: drawFields uses the count, color and duration read from the attributes, and setProgress
 * only reaches dots that are already in circleList. setProgress switches dots at once, while
 * animateProgress fades only the dots whose state changes.
 */
package com.landatec.donttouchmyphone.views.circleindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R

class CircleIndicatorView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var circleColor = 0
    private var circleCount = DEFAULT_CIRCLE_COUNT
    private var animateDuration = 0

    private val circleList = mutableListOf<CircleView>()

    private var currentProgress = 0

    init {
        inflate(context, R.layout.view_circle_indicator, this)
        parseAttrs(context, attrs)
        drawFields()
        setProgress(0)
    }

    private fun parseAttrs(context: Context, attrs: AttributeSet) {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CircleIndicatorView,
            0, 0
        ).apply {
            circleCount = getInt(R.styleable.CircleIndicatorView_circleCount, DEFAULT_CIRCLE_COUNT)
            circleColor = getColor(
                R.styleable.CircleIndicatorView_circleColor, ContextCompat.getColor(context,
                    R.color.white))
            animateDuration = getInt(R.styleable.CircleIndicatorView_animateDuration, DEFAULT_ANIMATE_DURATION)
            recycle()
        }
    }

    fun setProgress(progress: Int) {
        // Valid progress runs from 0 to circleList.size inclusive, so with 4 dots a value of 4
        // fills them all and a value of 5 is ignored.
        if (progress < 0 || progress >= circleList.size + 1) {
            return
        }

        currentProgress = progress

        for (i in 0 until progress) {
            circleList.get(i).setActive(true)
        }

        for (i in progress until circleList.size) {
            circleList.get(i).setActive(false)
        }
    }

    fun animateProgress(progress: Int) {
        if (progress < 0 || progress >= circleList.size + 1) {
            return
        }

        // Only dots whose flag differs are animated, so animateProgress(2) followed by
        // animateProgress(3) fades in just the third dot.
        for (i in 0 until progress) {
            if (!circleList.get(i).isActive()) {
                circleList.get(i).animateActive(true)
            }
        }

        for (i in progress until circleList.size) {
            if (circleList.get(i).isActive()) {
                circleList.get(i).animateActive(false)
            }
        }

        currentProgress = progress
    }

    private fun drawFields() {
        for (i in 0 until circleCount) {

            val circleView = CircleView(context, null).apply {
                setBgColor(circleColor)
                setAnimateDuration(animateDuration)
            }

            circleList.add(circleView)

            // Each dot goes into the inner container from the inflated layout rather than into
            // this view, and the container is looked up again on every pass.
            findViewById<LinearLayout>(R.id.circleIndicatorContainer)
                .addView(circleView)

            val width = resources.getDimensionPixelSize(R.dimen.dp_16)
            val height = resources.getDimensionPixelSize(R.dimen.dp_16)
            // Each dot is a 16dp square with a 4dp margin on each side, so four dots take 96dp of
            // width.
            circleView.layoutParams = LayoutParams(width, height).apply {
                marginStart = resources.getDimensionPixelSize(R.dimen.dp_4)
                marginEnd = resources.getDimensionPixelSize(R.dimen.dp_4)
            }
        }
    }

    companion object {
        private const val DEFAULT_CIRCLE_COUNT = 4
        private const val DEFAULT_ANIMATE_DURATION = 200
    }
}
