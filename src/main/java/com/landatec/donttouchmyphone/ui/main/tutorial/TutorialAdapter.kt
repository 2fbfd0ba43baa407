/*
 * Shows every TutorialItem constant in declaration order as one pager page, each inflated from
 * item_tutorial and filled by ViewHolder.bind.
 */
package com.landatec.donttouchmyphone.ui.main.tutorial

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.data.model.TutorialItem

class TutorialAdapter :
    RecyclerView.Adapter<ViewHolder>() {

    /**
     * The list is fixed when the adapter is built, so the page count never changes afterwards.
     */
    private val items: Array<TutorialItem> = TutorialItem.values()

    override fun getItemCount(): Int = items.count()

    /**
     * attachToRoot is false because RecyclerView attaches the page view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_tutorial, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(items[position])

}
