/*
 * Enumerates three tutorial pages, each holding resource IDs for a title, a subtitle and an
 * illustration. values() yields them in declared order.
 */
package com.landatec.donttouchmyphone.data.model

import com.landatec.donttouchmyphone.R

enum class TutorialItem(val title: Int, val subtitle: Int, val image: Int) {
    PAGE_1(R.string.tutorial_page_1_title, R.string.tutorial_page_1_subtitle, R.drawable.tutorial_illustration_1),
    PAGE_2(R.string.tutorial_page_2_title, R.string.tutorial_page_2_subtitle, R.drawable.tutorial_illustration_2),
    PAGE_3(R.string.tutorial_page_3_title, R.string.tutorial_page_3_subtitle, R.drawable.tutorial_illustration_3)
}
