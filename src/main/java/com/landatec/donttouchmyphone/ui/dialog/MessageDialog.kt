/*
 * Shows a message and one button on top of BaseDialog, which takes the layout id from getChildId.
 * Set description, button and clickListener before the view is set up, because setupView copies
 * them into the views once.
 */
package com.landatec.donttouchmyphone.ui.dialog

import android.view.View
import android.widget.TextView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseDialog

class MessageDialog : BaseDialog() {

    var description: String = ""
    var button: String = ""
    var clickListener: (() -> Unit)? = null

    override fun getChildId(): Int {
        return R.layout.dialog_message
    }

    override fun setupView() {
        requireView().findViewById<TextView>(R.id.dialogDescription).text = description
        // A blank button label falls back to the localized OK string.
        requireView().findViewById<TextView>(R.id.dialogButton).text = if (button.isBlank()) getString(R.string.ok) else button
        requireView().findViewById<TextView>(R.id.dialogButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // The listener runs before dismiss; a null listener just dismisses.
                clickListener?.invoke()
                dismiss()
            }
        })
    }

    companion object {

        fun newInstance(): MessageDialog {
            return MessageDialog()
        }
    }

}
