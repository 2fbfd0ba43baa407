/*
 * Settings row whose icon, title, description and trailing switch come from XML attributes.
 * Constructors read the attributes first, because init inflates the layout and applies those
 * fields. Switch changes made by the user reach settingChangeListener, while setIsChecked and
 * setSettingEnabled change the switch without notifying it. labelSwitcher shows either the state
 * label (child 0) or the description (child 1), whichever setter ran last.
 */
package com.landatec.donttouchmyphone.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.landatec.donttouchmyphone.R
import kotlinx.android.synthetic.main.view_settings_control.view.*

class SettingsControlView : RelativeLayout {
    // Sentinel returned by getResourceId when an attribute is missing, so init leaves that part of
    // the layout untouched.
    private val BAD_VALUE = -1

    //XML defined values
    private var icon: Int = BAD_VALUE
    private var label: Int = BAD_VALUE
    private var description: Int = BAD_VALUE
    private var isSwitchAvailable: Boolean = true

    //Events
    var settingChangeListener: ((currentState: Boolean) -> Unit)? = null


    // Without attributes every field keeps its default: no icon, label or description, and the
    // switch is shown.
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleCustomAttributes(attrs)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        handleCustomAttributes(attrs)
        init()
    }

    private fun handleCustomAttributes(attrs: AttributeSet?) {
        attrs?.let {
            val settingsItem: TypedArray = context.obtainStyledAttributes(it, R.styleable.SettingsControlView)

            icon = settingsItem.getResourceId(R.styleable.SettingsControlView_settingIcon, BAD_VALUE)
            label = settingsItem.getResourceId(R.styleable.SettingsControlView_settingLabel, BAD_VALUE)
            description = settingsItem.getResourceId(R.styleable.SettingsControlView_settingDescription, BAD_VALUE)
            isSwitchAvailable = settingsItem.getBoolean(R.styleable.SettingsControlView_isSwitchAvailable, true)

            settingsItem.recycle()
        }
    }

    private fun init() {
        inflate(context, R.layout.view_settings_control, this)

        arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow))

        if (icon != BAD_VALUE) {
            imageViewIcon.setImageDrawable(ContextCompat.getDrawable(context, icon))
        }
        if (label != BAD_VALUE) {
            topLabel.setText(label)
        }
        if (description != BAD_VALUE) {
            // This call also sets labelSwitcher to the description child.
            setDescriptionLabelText(description)
        }
        if (!isSwitchAvailable)
            // Advances rightElementSwitcher from its first child to the next one.
            rightElementSwitcher.showNext()

        setupOnCheckChangeListener()

        isFocusable = false
    }

    private fun setupOnCheckChangeListener() {
        switchView.setOnCheckedChangeListener { _, isChecked ->
            settingChangeListener?.let { it(isChecked) }
        }
    }

    fun setIsChecked(isChecked: Boolean) {
        // Detaching the listener first keeps this programmatic change from reaching
        // settingChangeListener; it is reattached afterwards.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = isChecked
        setupOnCheckChangeListener()
    }

    fun isSwitchChecked(): Boolean {
        return switchView.isChecked
    }

    fun setSettingEnabled(isEnabled: Boolean, isSelected: Boolean = false) {
        isFocusable = isEnabled
        isClickable = isEnabled
        // isSelected defaults to false, so a call such as setSettingEnabled(true) also unchecks
        // the switch, without notifying the listener.
        setIsChecked(isSelected)
        switchView.isEnabled = isEnabled
        if (isEnabled) {
            imageViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorText))
            topLabel.setTextColor(ContextCompat.getColor(context, R.color.colorText))
            stateLabel.setTextColor(ContextCompat.getColor(context, R.color.colorText))
            descriptionLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
        } else {
            imageViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorTextSecondary))
            topLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
            stateLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
            descriptionLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
        }


    }

    fun setStateLabelText(stateLabelText: String?) {
        labelSwitcher.displayedChild = 0
        stateLabel.text = stateLabelText
    }

    fun setDescriptionLabelText(descriptionLabelText: Int) {
        labelSwitcher.displayedChild = 1
        descriptionLabel.setText(descriptionLabelText)
    }

}
