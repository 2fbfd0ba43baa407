/*
 * Draws a half-disc against the left or right edge in one of two colours, with a white-tinted icon
 * over it, and toggles between checked and unchecked when touched. The constructor reads XML
 * attributes and schedules a one-time layout callback that places the icon, because the view's
 * height is only known after layout. A tap goes from onTouchEvent to performClick, which flips
 * isChecked, starts a colour animation that keeps updating currentSwitchColor and redrawing, and
 * then reports the new state to switchChangeListener. setChecked instead sets the state and colour
 * at once, without animating or notifying the listener.
 */
package com.landatec.donttouchmyphone.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.landatec.donttouchmyphone.R

class MainSwitch : View {

    //Custom attributes
    private var iconDrawable: Drawable? = null
    /**
     * Chooses the edge the disc sits on: true centres it on the left edge, false on the right. It
     * is read from the isLeftOrientated attribute, which defaults to true.
     */
    private var isLeftOrientated: Boolean = true
    /**
     * Icon width and height in pixels, used directly as the size of the bounds Rect.
     */
    private val iconSize = 70

    //internal Values
    private var isChecked: Boolean = false
    private var checkedColor: Int = 0
    private var uncheckedColor: Int = 0
    /**
     * Colour that drawBackground actually paints. During an animation it holds the value blended
     * between the two colours; otherwise it holds one of them.
     */
    private var currentSwitchColor: Int = 0
    private val switchChangeDuration: Int = 200

    //Helper Objects
    private var circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var iconBounds: Rect = Rect()

    //Events
    var switchChangeListener: ((currentState: Boolean) -> Unit)? = null


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        checkedColor = ContextCompat.getColor(context, R.color.colorAccent)
        uncheckedColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)

        isLeftOrientated = true

        handleAttributes(attrs)
        setupIconBounds()

        currentSwitchColor = if (isChecked) checkedColor else uncheckedColor
    }

    private fun handleAttributes(attrs: AttributeSet) {
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.MainSwitchView, 0, 0)
        try {
            iconDrawable = typedArray.getDrawable(R.styleable.MainSwitchView_switchIcon)
            // The switchIcon attribute must be set, because the drawable is dereferenced with !!
            // before tinting.
            DrawableCompat.setTint(DrawableCompat.wrap(iconDrawable!!), ContextCompat.getColor(context, R.color.white))
            isLeftOrientated = typedArray.getBoolean(R.styleable.MainSwitchView_isLeftOrientated, true)
        } finally {
            typedArray.recycle()
        }
    }

    private fun setupIconBounds() {
        val observer = this.viewTreeObserver
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val offset = (if (isLeftOrientated) 1 else -1) * measuredHeight / 15
                    // For a measured height of 300, offset = 300 / 15 = 20, so a left-orientated
                    // view gets bounds 20,115 to 90,185. The icon is 70 px square and vertically
                    // centred.
                    iconBounds = Rect(measuredHeight / 4 - iconSize / 2 - offset, measuredHeight / 2 - iconSize / 2, measuredHeight / 4 + iconSize / 2 - offset, measuredHeight / 2 + iconSize / 2)
                    // Removing the listener means the bounds are computed only once, after the
                    // first layout. Until then iconBounds is an empty Rect.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Override onDraw method to draw custom view
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawIcon(canvas)
    }

    private fun drawBackground(canvas: Canvas) {
        circlePaint.color = currentSwitchColor
        this.setLayerType(LAYER_TYPE_SOFTWARE, circlePaint)
        if (isLeftOrientated) {
            // The circle is centred on the edge with a radius of half the height, so only the half
            // inside the view is visible.
            canvas.drawCircle(0f, (measuredHeight.toFloat()) / 2, measuredHeight.toFloat() / 2, circlePaint)
        } else {
            canvas.drawCircle(measuredWidth.toFloat(), (measuredHeight.toFloat()) / 2, measuredHeight.toFloat() / 2, circlePaint)
        }
    }

    private fun drawIcon(canvas: Canvas) {
        iconDrawable?.bounds = iconBounds
        iconDrawable?.draw(canvas)
    }

    /**
     * Animate color of switch
     */
    private fun setSwitchChecked(isChecked: Boolean) {
        val colorAnimation: ValueAnimator =
                if (isChecked) {
                    ValueAnimator.ofObject(ArgbEvaluator(), uncheckedColor, checkedColor)
                } else {
                    ValueAnimator.ofObject(ArgbEvaluator(), checkedColor, uncheckedColor)
                }
        // ArgbEvaluator blends each colour channel from the start colour to the end colour over
        // 200 ms.
        colorAnimation.duration = switchChangeDuration.toLong()
        colorAnimation.addUpdateListener { animator ->
            currentSwitchColor = animator?.animatedValue as Int
            invalidate()
        }
        colorAnimation.start()
    }

    /**
     * Set current state of switch
     * @param isChecked: State that should be set true=on or false=off
     */
    fun setChecked(isChecked: Boolean) {
        this.isChecked = isChecked

        currentSwitchColor = if (isChecked) checkedColor else uncheckedColor

        invalidate()
    }

    /**
     * Override onTouchEvent method to recognise onClick events
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            performClick()
        }
        // Returning true for every event keeps the view receiving the rest of the gesture. The
        // toggle fires on ACTION_DOWN, not on release.
        return true
    }

    /**
     * Perform the click action
     */
    override fun performClick(): Boolean {
        super.performClick()

        if (this.isEnabled) {
            // Only an enabled switch toggles. The super.performClick call above still runs for a
            // disabled one.
            isChecked = !isChecked

            setSwitchChecked(isChecked)

            // The listener is called right after the animation starts, so it sees the new state
            // while the colour is still changing.
            switchChangeListener?.invoke(isChecked)
        }
        return true
    }
}
