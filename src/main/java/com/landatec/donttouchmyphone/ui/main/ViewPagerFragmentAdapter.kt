package com.landatec.donttouchmyphone.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.landatec.donttouchmyphone.base.BaseFragment

class ViewPagerFragmentAdapter(
    val fragmentManager: FragmentManager,
    val lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * Holds ready-made fragment instances, and createFragment returns these same objects rather
     * than building new ones.
     */
    private val fragments = ArrayList<BaseFragment<*>>()

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        // Throws IndexOutOfBoundsException if position is not below the number of added fragments.
        return fragments[position]
    }

    /**
     * Adding after the adapter is attached does not notify it, so fragments should be added before
     * use.
     */
    fun addFragment(fragment: BaseFragment<*>) {
        fragments.add(fragment)
    }

    /**
     * After the activity is recreated the pager shows the fragments it restored itself, tagged "f"
     * plus the item id, so those come before the list's own instances.
     */
    fun getFragment(position: Int): Fragment =
        fragmentManager.findFragmentByTag("f${getItemId(position)}") ?: fragments[position]
}
