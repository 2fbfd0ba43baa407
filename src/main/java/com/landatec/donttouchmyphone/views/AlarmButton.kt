/*
 * A custom circular alarm button that draws a shadowed main circle, three dashed rings around it
 * and a label (countdown text or a play or pause icon), and turns taps into start or stop
 * callbacks. The owner drives it through setState and setCountingStep, which change the label, the
 * state and the colour. Every visual change works the same way: a ValueAnimator writes a shared
 * field (currentColor, currentButtonRadius, paint alpha or size, icon bounds, ring colours and
 * radii) and calls invalidate, and onDraw reads those fields on the next frame. The init block
 * must run setupArrays before anything draws, because drawDashedCircles indexes the ring lists by
 * position.
 */
package com.landatec.donttouchmyphone.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.landatec.donttouchmyphone.R

class AlarmButton(context: Context, attrs: AttributeSet) : View(context, attrs) {
    companion object {
        /**
         * The number of countdown steps: the value passed to onAlarmButtonStartClick, and the
         * highest index into circleColors, which holds steps + 1 entries.
         */
        private const val steps = 3

        private const val START_COLOR = "#f6b052"
        private const val END_COLOR = "#f12727"
        private const val INITIAL_COLOR = "#0077f5"
        private const val DASHED_CIRCLE_COLOR = "#d4e4f6"

        /**
         * Used as the resting radius of the main circle, the base for the dashed ring radii and
         * the half-width of the square touch area in onTouchEvent.
         */
        private const val buttonRadius = 250f
        private const val pulseDuration = 500L
        private const val pulseRadius = 30f

        private const val textSize = 230f
        private const val dashedCirclesDistance = 60f
        private const val dashedCirclesCount = 3
    }

    enum class AlarmButtonState {
        ARMED,
        UNARMED,
        COUNTDOWN,
        ALARM
    }

    /**
     * Read by performClick to pick which listener callback fires; set by setState and
     * setCountingStep.
     */
    private var alarmButtonState = AlarmButtonState.UNARMED

    private var circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dashedCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var currentTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its alpha is also copied onto previousIcon in drawPreviousIcon, so one fade-out animator
     * fades both the old text and the old icon.
     */
    private var previousTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var currentColor = Color.parseColor(INITIAL_COLOR)

    private var currentText = ""
    private var currentIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_play)
    private var previousText = currentText
    private var previousIcon: Drawable? = null
    /**
     * Written by buttonSizeAnimator and read by drawMainCircleWithShadow. The tap target in
     * onTouchEvent does not follow it.
     */
    private var currentButtonRadius = buttonRadius
    private var clickListener: AlarmButtonClickListener? = null

    /**
     * Ordered from END_COLOR at index 0 to START_COLOR at index steps, so a count value can index
     * it directly.
     */
    private var circleColors = ArrayList<Int>()
    private var dashedCirclesColors = ArrayList<Int>()

    /**
     * Holds the current radius of each ring, indexed from the innermost ring outwards. The ring
     * animators overwrite entries, and setupDashedCirclesRadials resets them.
     */
    private var dashedCirclesRadials = ArrayList<Float>()

    private lateinit var buttonSizeAnimator: ValueAnimator
    private lateinit var previousTextSizeReduceAnimator: ValueAnimator
    private lateinit var previousIconSizeReduceAnimator: ValueAnimator
    private lateinit var previousTextAndIconFadeOutAnimator  : ValueAnimator
    private lateinit var currentTextSizeIncreaseAnimator: ValueAnimator
    private lateinit var currentIconSizeIncreaseAnimator: ValueAnimator
    private lateinit var currentTextAndIconFadeInAnimator  : ValueAnimator

    /**
     * A 250 by 250 square centred in the view once layout has run; both icon animators inset their
     * own bounds relative to it.
     */
    private lateinit var iconBounds: Rect
    private lateinit var currentIconBounds: Rect
    private lateinit var previousIconBounds: Rect

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the view. Only the repeating ALARM ring pulse uses it, and setState clears it on
     * every call.
     */
    val alarmHandler = Handler()

    init {
        iconBounds = Rect()
        currentIconBounds = Rect()
        previousIconBounds = Rect()
        setupArrays()
        setupPaints()
        setupAnimations()
        setupIconBounds()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawMainCircleWithShadow(canvas)
        drawDashedCircles(canvas)

        drawCurrentText(canvas)
        drawPreviousText(canvas)
        drawCurrentIcon(canvas)
        drawPreviousIcon(canvas)
    }

    /**
     * Measured sizes are only known after layout, so the icon square is computed in a one-shot
     * global layout listener. The listener removes itself after the first pass. currentIconBounds
     * gets a copy so the icon that is shown has real bounds before any animator runs.
     */
    private fun setupIconBounds() {
        viewTreeObserver.apply {
            if (isAlive) {
                addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        iconBounds = Rect(
                                (measuredWidth / 2) - 125,
                                (measuredHeight / 2) - 125,
                                (measuredWidth / 2) + 125,
                                (measuredHeight / 2) + 125
                        )
                        currentIconBounds.apply {
                            set(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom)
                        }
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    private fun setupPaints() {
        circlePaint.apply {
            isAntiAlias = true
            color = currentColor
        }

        dashedCirclePaint.apply {
            color = Color.parseColor(DASHED_CIRCLE_COLOR)
            // Dashes and gaps are both 13 px long, offset by 1 px along the path.
            pathEffect = DashPathEffect(floatArrayOf(13.0f, 13.0f), 1.0f)
            strokeWidth = 3f
            style = Paint.Style.STROKE
        }

        currentTextPaint.apply {
            this.textSize = AlarmButton.textSize
            typeface = ResourcesCompat.getFont(context, R.font.poppins_bold)
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        previousTextPaint.apply {
            textSize = AlarmButton.textSize
            typeface = ResourcesCompat.getFont(context, R.font.poppins_bold)
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            alpha = 0
        }
    }

    /**
     * With steps = 3 the fractions are 0, 1/3, 2/3 and 1, which gives four colours blended from
     * START_COLOR to END_COLOR. The list is reversed afterwards, so index 3 is the start colour
     * and index 0 is the end colour.
     */
    private fun setupArrays() {
        // Setup colors array for main circle
        for (i in 0..steps) {
            val fraction = (1f / steps) * i
            val color = ArgbEvaluator().evaluate(
                    fraction,
                    Color.parseColor(START_COLOR),
                    Color.parseColor(END_COLOR)) as Int
            circleColors.add(color)
        }
        circleColors.reverse()

        // Setup colors array for dashed circles
        for (i in 0 until dashedCirclesCount) {
            dashedCirclesColors.add(Color.parseColor(DASHED_CIRCLE_COLOR))
        }

        setupDashedCirclesRadials()
    }

    /**
     * The lists are cleared and rebuilt to 310, 370 and 430 px (250 + 60 × i). Each ring pulse
     * therefore starts from the resting radii, even if an earlier pulse left larger values.
     */
    private fun setupDashedCirclesRadials() {
        dashedCirclesRadials.clear()
        for (i in 1..dashedCirclesCount) {
            dashedCirclesRadials.add(buttonRadius + dashedCirclesDistance * i)
        }
    }

    private fun setupAnimations() {
        // Setup animation for button pulse
        buttonSizeAnimator = ValueAnimator.ofFloat(buttonRadius, buttonRadius + pulseRadius).apply {
            // 250 ms out to 280 px and 250 ms back, so one pulse lasts 500 ms and ends at the
            // resting radius. The anticipate curve first dips slightly below the start value
            // before it expands.
            duration = pulseDuration / 2
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = AnticipateInterpolator()
            addUpdateListener {
                currentButtonRadius = it.animatedValue as Float
                invalidate()
            }
        }

        // Setup animations for text change
        val totalDuration = (pulseDuration / 2) / 2

        // Setup animations for previous text
        previousTextSizeReduceAnimator = ValueAnimator.ofFloat(textSize, textSize - 30f).apply {
            // totalDuration is (500 / 2) / 2 = 125 ms. The outgoing label shrinks and fades in the
            // first 125 ms, and the incoming one runs in the next 125 ms.
            duration = totalDuration
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                previousTextPaint.textSize = it.animatedValue as Float
                invalidate()
            }
        }

        // The offset goes from 0 to 30, insetting every side, so the old icon shrinks from 250 to
        // 190 px square around the same centre.
        previousIconSizeReduceAnimator = ValueAnimator.ofInt(0, 30).apply {
            duration = totalDuration
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                val offset = it.animatedValue as Int
                previousIconBounds.apply {
                    set(iconBounds.left + offset, iconBounds.top + offset, iconBounds.right - offset, iconBounds.bottom - offset)
                }
                invalidate()
            }
        }

        // Alpha runs from 255 to 0. Because drawPreviousIcon copies this paint's alpha, the old
        // icon fades out together with the old text.
        previousTextAndIconFadeOutAnimator = ValueAnimator.ofInt(255, 0).apply {
            duration = totalDuration
            addUpdateListener {
                previousTextPaint.alpha = it.animatedValue as Int
                invalidate()
            }
        }

        // Setup animations for current text
        currentTextSizeIncreaseAnimator = ValueAnimator.ofFloat(textSize - 30f, textSize).apply {
            // The start delay matches the length of the outgoing phase, so the new label only
            // starts to grow after the old one has faded.
            duration = totalDuration
            startDelay = totalDuration
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                currentTextPaint.textSize = it.animatedValue as Float
                invalidate()
            }
        }

        // This reverses the previous icon's inset, from 30 back to 0, so the new icon ends exactly
        // on iconBounds.
        currentIconSizeIncreaseAnimator = ValueAnimator.ofInt(30, 0).apply {
            duration = totalDuration
            startDelay = totalDuration
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                val offset = it.animatedValue as Int
                currentIconBounds.apply {
                    set(iconBounds.left + offset, iconBounds.top + offset, iconBounds.right - offset, iconBounds.bottom - offset)
                }
                invalidate()
            }
        }

        // drawCurrentIcon copies this alpha onto currentIcon. The new icon and text therefore fade
        // in together from the 0 that animateValueChange sets.
        currentTextAndIconFadeInAnimator = ValueAnimator.ofInt(0, 255).apply {
            duration = totalDuration
            startDelay = totalDuration
            addUpdateListener {
                currentTextPaint.alpha = it.animatedValue as Int
                invalidate()
            }
        }
    }

    /**
     * The shadow is a second circle in the darkened colour with a blur of radius/6 (about 41.7 px
     * at rest), shifted down by radius/8 (31.25 px). The paint is then reset to the plain colour
     * with no mask for the button itself.
     */
    private fun drawMainCircleWithShadow(canvas: Canvas) {
        circlePaint.apply {
            color = darkenColor(currentColor)
            maskFilter = BlurMaskFilter(currentButtonRadius / 6, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawCircle(measuredWidth / 2f, ((measuredHeight / 2f) + currentButtonRadius / 8), currentButtonRadius, circlePaint)

        circlePaint.apply {
            color = currentColor
            maskFilter = null
        }

        // The view is switched to a software layer here, so the blur mask filter set on the shadow
        // pass goes through software rendering.
        setLayerType(LAYER_TYPE_SOFTWARE, circlePaint)
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, currentButtonRadius, circlePaint)
    }

    /**
     * Draws dashed circles around the button
     */
    private fun drawDashedCircles(canvas: Canvas) {
        for (i in 0 until dashedCirclesCount) {
            dashedCirclePaint.color = dashedCirclesColors[i]
            canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, dashedCirclesRadials[i], dashedCirclePaint)
        }
    }

    private fun drawPreviousText(canvas: Canvas) {
        val x = canvas.width / 2
        // ascent is negative and descent positive, so subtracting their mean moves the baseline
        // until the glyphs are centred vertically on the view centre.
        val y = (canvas.height / 2 - ((previousTextPaint.descent() + previousTextPaint.ascent()) / 2))
        canvas.drawText(previousText, x.toFloat(), y, previousTextPaint)
    }

    private fun drawCurrentText(canvas: Canvas) {
        val x = canvas.width / 2
        val y = (canvas.height / 2 - ((currentTextPaint.descent() + currentTextPaint.ascent()) / 2))
        canvas.drawText(currentText, x.toFloat(), y, currentTextPaint)
    }

    /**
     * currentIcon is null during the countdown, so nothing is drawn then.
     */
    private fun drawCurrentIcon(canvas: Canvas) {
        currentIcon?.apply {
            alpha = currentTextPaint.alpha
            bounds = currentIconBounds
            draw(canvas)
        }
    }

    private fun drawPreviousIcon(canvas: Canvas) {
        previousIcon?.apply {
            alpha = previousTextPaint.alpha
            bounds = previousIconBounds
            draw(canvas)
        }
    }

    /**
     * countValue must lie in 0..steps because it indexes circleColors. When the value equals steps
     * (the first step), the current icon is copied into previousIcon to fade out and then cleared,
     * so later steps show only numbers. On any other value the old icon is dropped.
     */
    fun setCountingStep(countValue: Int) {
        alarmButtonState = AlarmButtonState.COUNTDOWN

        if (countValue == steps) {
            previousIcon = currentIcon?.constantState?.newDrawable()?.mutate()
            currentIcon = null
        } else {
            previousIcon = null
        }

        animateButtonToColor(circleColors[countValue])
        // previousText must take the old label before animateValueChange starts. currentText is
        // set only afterwards, but the animators draw only on later frames.
        previousText = currentText
        animateValueChange()
        animatePulse()
        currentText = countValue.toString()
    }

    /**
     * Any pending ALARM ring loop is cancelled first, so leaving ALARM, or entering it again,
     * never leaves two loops running.
     */
    fun setState(state: AlarmButtonState, isAnimated: Boolean) {
        alarmHandler.removeCallbacksAndMessages(null)

        alarmButtonState = state

        when (alarmButtonState) {
            AlarmButtonState.ARMED -> {
                previousText = currentText
                currentText = ""
                // The old icon is copied as a new mutable drawable, so the fade-out alpha set on
                // it does not change the drawable that replaces it.
                previousIcon = currentIcon?.constantState?.newDrawable()?.mutate()
                currentIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause)
                if (isAnimated) {
                    animateButtonToColor(circleColors[0])
                    animateValueChange()
                    animatePulse()
                } else {
                    // Without animation only the colour field changes, and the new colour appears
                    // on the next redraw.
                    currentColor = circleColors[0]
                }
            }
            AlarmButtonState.UNARMED -> {
                previousText = currentText
                currentText = ""
                previousIcon = currentIcon?.constantState?.newDrawable()?.mutate()
                currentIcon = ContextCompat.getDrawable(context, R.drawable.ic_play)
                animateValueChange()
                animateButtonToColor(Color.parseColor(INITIAL_COLOR))
            }
            // ALARM keeps the existing text and sets no previous icon, so it runs no label
            // transition. It only shifts to END_COLOR and starts a repeating ring pulse.
            AlarmButtonState.ALARM -> {
                currentIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause)
                animateButtonToColor(Color.parseColor(END_COLOR))

                val runnable = object : Runnable {
                    override fun run() {
                        animateDashedCircles()
                        // The runnable reposts itself every 600 ms until the next setState call
                        // clears alarmHandler.
                        alarmHandler.postDelayed(this, 600)
                    }
                }
                alarmHandler.post(runnable)
            }
            // The countdown itself is driven through setCountingStep.
            AlarmButtonState.COUNTDOWN -> { }
        }
    }

    fun setClickListener(clickListener: AlarmButtonClickListener) {
        this.clickListener = clickListener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        val action = event.action
        val x = event.x.toInt()
        val y = event.y.toInt()

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The hit test is a square of half-width buttonRadius around the centre, checked
                // on ACTION_DOWN only. Points in the square's corners outside the circle still
                // count as a tap.
                if (x > (measuredWidth / 2 - buttonRadius) && x < (measuredWidth / 2 + buttonRadius)) {
                    if (y > (measuredHeight / 2 - buttonRadius) && y < (measuredHeight / 2 + buttonRadius)) {
                        performClick()
                    }
                }
            }
        }
        // Returning true claims every event, so the view keeps getting the rest of each gesture.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()

        // In COUNTDOWN neither callback fires, so a tap during the countdown does nothing beyond
        // the base click handling.
        if (alarmButtonState == AlarmButtonState.UNARMED) {
            clickListener?.onAlarmButtonStartClick(steps)
        } else if (alarmButtonState == AlarmButtonState.ARMED  || alarmButtonState == AlarmButtonState.ALARM) {
            clickListener?.onAlarmButtonStopClick()
        }

        return true
    }

    private fun animatePulse() {
        buttonSizeAnimator.start()
        animateDashedCircles()
    }

    /**
     * currentTextPaint alpha is set to 0 at once, so the new label is hidden during the 125 ms
     * start delay of its fade-in.
     */
    private fun animateValueChange() {
        currentTextPaint.alpha = 0
        previousTextSizeReduceAnimator.start()
        previousIconSizeReduceAnimator.start()
        previousTextAndIconFadeOutAnimator.start()
        currentTextSizeIncreaseAnimator.start()
        currentIconSizeIncreaseAnimator.start()
        currentTextAndIconFadeInAnimator.start()
    }

    /**
     * Each call builds a fresh 500 ms animator from whatever colour is showing at that moment.
     * Later calls blend from the current value instead of jumping.
     */
    private fun animateButtonToColor(targetColor: Int) {
        ValueAnimator.ofObject(ArgbEvaluator(), currentColor, targetColor).apply {
            duration = AlarmButton.pulseDuration
            addUpdateListener {
                currentColor = it.animatedValue as Int
                invalidate()
            }
        }.start()
    }

    /**
     * The runnable starts ring 0 at once, then ring 1 after 111 ms (333 / 3) and ring 2 after 222
     * ms, and stops when its index reaches 3. It posts through the view's own handler, which is
     * null while the view is detached; the safe calls then skip the reposts, so only the first
     * ring animates.
     */
    private fun animateDashedCircles() {
        val runnable = object: Runnable {
            val duration = 333L
            var dashedCircleIndex = 0

            override fun run() {
                // This reset runs before each ring starts, so every ring grows from its resting
                // radius.
                setupDashedCirclesRadials()
                if (dashedCircleIndex == dashedCirclesCount) {
                    handler?.removeCallbacks(this)
                } else {
                    animateDashedCircle(dashedCircleIndex++)
                    handler?.postDelayed(this, duration / 3)
                }
            }
        }
        runnable.run()
    }

    /**
     * Both animators wait 125 ms. The colour then moves from the ring colour to the button's
     * current colour over 166 ms and back, and the radius grows by 30 px over 250 ms and shrinks
     * back.
     */
    private fun animateDashedCircle(dashedCircleIndex: Int) {
        ValueAnimator.ofObject(ArgbEvaluator(), Color.parseColor(DASHED_CIRCLE_COLOR), currentColor).apply {
            duration = pulseDuration / 3
            startDelay = pulseDuration / 4
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                dashedCirclesColors[dashedCircleIndex] = it.animatedValue as Int
                invalidate()
            }
        }.start()

        ValueAnimator.ofFloat(dashedCirclesRadials[dashedCircleIndex], dashedCirclesRadials[dashedCircleIndex] + 30f).apply {
            duration = pulseDuration / 2
            startDelay = pulseDuration / 4
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                dashedCirclesRadials[dashedCircleIndex] = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    /**
     * Each RGB channel is scaled by 0.8 and truncated. For example, #0077f5 gives red 0, green 119
     * → 95 and blue 245 → 196.
     */
    fun darkenColor(color: Int): Int {
        val multiplier = 0.8f

        // The alpha byte is ANDed with 0xa0, so an opaque input (0xff) comes out with alpha 0xa0
        // and the shadow is drawn partly transparent.
        val a = color shr 24 and 0x000000a0
        var r = color shr 16 and 0x000000ff
        var g = color shr 8 and 0x000000ff
        var b = color and 0x000000ff

        r = (r * multiplier).toInt()
        g = (g * multiplier).toInt()
        b = (b * multiplier).toInt()

        return a shl 24 or (r shl 16) or (g shl 8) or b
    }

    /**
     * onAlarmButtonStartClick receives steps (3) as the count to start from; setCountingStep then
     * takes each value from that count down to 0.
     */
    interface AlarmButtonClickListener {
        fun onAlarmButtonStartClick(startCount: Int)
        fun onAlarmButtonStopClick()
    }
}
