/*
 * Draws one indicator dot as a filled circle whose alpha marks it on or off, plus a ring in the
 * same color that is always drawn. The owner sets the color and duration before the dot is shown.
 * setActive jumps the alpha to 255 or 0, while animateActive runs a ValueAnimator between those
 * values and redraws on each frame. The isActive flag changes at once, even while a fade is still
 * running.
 */
package com.landatec.donttouchmyphone.views.circleindicator

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var circleColor: Int = 0
    private var animateDuration: Int = 0
    private var circleAlpha: Int = 0
    private val circlePaint = Paint()
    private val borderPaint = Paint()

    private var isActive = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = canvas.height.toFloat()
        val width = canvas.width.toFloat()

        circlePaint.apply {
            color = circleColor
            alpha = circleAlpha
        }

        // The radius uses only the height, so the dot fits only when the view is at least as wide
        // as it is tall.
        canvas.drawCircle(width / 2, height / 2, height / 2, circlePaint)

        borderPaint.apply {
            color = circleColor
            strokeWidth = BORDER_WIDTH
            style = Paint.Style.STROKE
        }

        // Inset by half the stroke width so the border stays inside the view
        canvas.drawCircle(width / 2, height / 2, height / 2 - BORDER_WIDTH / 2, borderPaint)
    }

    fun isActive(): Boolean {
        return isActive
    }

    /**
     * Changes the flag and the fill alpha at once, with no fade.
     */
    fun setActive(isActive: Boolean) {
        this.isActive = isActive
        circleAlpha = if (isActive) 255 else 0
        invalidate()
    }

    fun animateActive(isActive: Boolean) {
        this.isActive = isActive

        // Each fade starts from a fixed end value of 0 or 255, not from the current alpha.
        val animator: ValueAnimator =
            if (isActive) ValueAnimator.ofInt(0, 255) else ValueAnimator.ofInt(255, 0)

        animator.duration = animateDuration.toLong()

        animator.addUpdateListener { animation ->
            circleAlpha = animation.animatedValue as Int
            invalidate()
        }

        animator.start()
    }

    fun setBgColor(color: Int) {
        circleColor = color
    }

    fun setAnimateDuration(duration: Int) {
        animateDuration = duration
    }

    companion object {

        private const val BORDER_WIDTH = 6f
    }
}
