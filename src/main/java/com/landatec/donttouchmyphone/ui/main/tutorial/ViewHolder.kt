/*
 * Holds one inflated tutorial page and fills its title, subtitle and image from a TutorialItem,
 * whose fields are used as resource ids.
 */
package com.landatec.donttouchmyphone.ui.main.tutorial

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.landatec.donttouchmyphone.data.model.TutorialItem
import kotlinx.android.synthetic.main.item_tutorial.view.*

class ViewHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    internal fun bind(item: TutorialItem) {
        view.title.setText(item.title)
        view.subtitle.setText(item.subtitle)
        // ContextCompat.getDrawable throws Resources.NotFoundException if item.image is not a
        // valid drawable id.
        view.image.setImageDrawable(ContextCompat.getDrawable(view.context, item.image))
    }
}
