package com.landatec.donttouchmyphone.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.extentions.gone

/**
 * Base class for dialogs: shows the optional icon above the child layout given by getChildId.
 */
abstract class BaseDialog : DialogFragment(), Logger {

    /**
     * Drawable shown at the top of the dialog; 0 leaves the icon out. Set it before the dialog is
     * shown.
     */
    @DrawableRes
    var icon: Int = 0

    @LayoutRes
    abstract fun getChildId(): Int

    abstract fun setupView()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached here: the dialog framework adds the returned view itself.
        val view = inflater.inflate(R.layout.dialog_base, container, false)
        // The child layout is attached inside dialogContent, so its views are in the tree before
        // onViewCreated runs.
        inflater.inflate(getChildId(), view.findViewById<FrameLayout>(R.id.dialogContent), true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An icon of 0 removes the image view from the layout rather than leaving an empty gap.
        if (icon != 0) {
            view.findViewById<ImageView>(R.id.dialogIcon).setImageResource(icon)
        } else {
            view.findViewById<ImageView>(R.id.dialogIcon).gone()
        }
        // Runs last, so subclasses find both the child layout and the icon already in place.
        setupView()
    }
}
