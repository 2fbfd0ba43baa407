/*
 * Shows the tutorial as a horizontal pager with a page indicator and a button that reads finish on
 * the last page and next on every other page. The hide-button flag goes from the arguments to the
 * presenter after the view is created, and the presenter may call hideNextButton in return. Clicks
 * go through presenter.onNextTutorialItem and come back as showNextItem. On the last page the host
 * activity, which must implement Alarmable, shows the alarm fragment. Inside MainActivity the
 * pager also resets to the first page, and bottom padding is added.
 */
package com.landatec.donttouchmyphone.ui.main.tutorial

import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.Alarmable
import com.landatec.donttouchmyphone.base.BaseFragment
import com.landatec.donttouchmyphone.ui.main.MainActivity
import com.landatec.donttouchmyphone.util.ZoomOutPageTransformer
import com.landatec.donttouchmyphone.views.pagerIndicator.ViewPager2PagerListener
import kotlinx.android.synthetic.main.fragment_tutorial.view.*

class TutorialFragment : BaseFragment<TutorialPresenter>(), TutorialView {

    companion object {
        private const val HIDE_NEXT_BUTTON = "hide_next_button"

        @JvmStatic
        fun newInstance(hideNextButton: Boolean = false) =
            TutorialFragment().apply {
                // Passing true hides the button; the default false keeps it visible.
                arguments = Bundle().apply { putBoolean(HIDE_NEXT_BUTTON, hideNextButton) }
            }
    }

    private lateinit var adapter: TutorialAdapter

    override fun getLayoutRes(): Int = R.layout.fragment_tutorial

    // view!! throws if this is called before the view exists or after it is destroyed.
    override fun getRootView(): View = view!!.rootLayout

    override fun createPresenter(): TutorialPresenter = TutorialPresenter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If arguments are missing this passes null, which the presenter treats the same as false.
        presenter.onViewCreated(arguments?.getBoolean(HIDE_NEXT_BUTTON))
    }

    override fun setupViews() {
        setupViewPager()
        setupBottomPadding()

        view!!.nextButton.setOnClickListener { presenter.onNextTutorialItem() }
    }

    private fun setupViewPager() {
        adapter = TutorialAdapter()
        view!!.viewPager.adapter = adapter
        view!!.viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        view!!.viewPager.setPageTransformer(ZoomOutPageTransformer())
        view!!.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // onPageScrolled fires repeatedly while swiping, so the label follows the current
                // position; with four items, position 3 shows finish.
                view!!.nextButton.setText(if (position == adapter.itemCount - 1) R.string.finish else R.string.next)
            }
        })

        view!!.indicator.setPager(ViewPager2PagerListener(view!!.viewPager))
    }

    private fun setupBottomPadding() {
        // Padding equal to nav_icon_size is added only when hosted by MainActivity.
        if(activity is MainActivity) {
            view!!.rootLayout.setPadding(0, 0, 0, resources.getDimension(R.dimen.nav_icon_size).toInt())
        }
    }

    override fun showNextItem() {
        val currentItem = view!!.viewPager.currentItem

        if (currentItem == adapter.itemCount - 1) {
            (activity as Alarmable).showAlarmFragment()

            if(activity is MainActivity) {
                // Jumps back to the first page without animation, so the tutorial restarts from
                // the beginning next time.
                view!!.viewPager.setCurrentItem(0, false)
            }
        }
        else
            view!!.viewPager.setCurrentItem(view!!.viewPager.currentItem + 1, true)
    }

    override fun hideNextButton() {
        view!!.nextButton.visibility = View.GONE
    }

}
