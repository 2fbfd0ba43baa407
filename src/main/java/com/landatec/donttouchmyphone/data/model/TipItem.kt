/*
 * Enumerates ten tips, each pairing resource IDs for a title string, a description string and an
 * illustration drawable.
 */
package com.landatec.donttouchmyphone.data.model

import com.landatec.donttouchmyphone.R

/**
 * The Int fields hold resource IDs, not text or images, so they must be resolved through resources
 * before display. Declaration order fixes the order that values() returns.
 */
enum class TipItem(val title: Int, val description: Int, val image: Int) {
    TIP_1(R.string.tip_1_title,R.string.tip_1_description,R.drawable.tip_illustration_1),
    TIP_2(R.string.tip_2_title,R.string.tip_2_description,R.drawable.tip_illustration_2),
    TIP_3(R.string.tip_3_title,R.string.tip_3_description,R.drawable.tip_illustration_3),
    TIP_4(R.string.tip_4_title,R.string.tip_4_description,R.drawable.tip_illustration_4),
    TIP_5(R.string.tip_5_title,R.string.tip_5_description,R.drawable.tip_illustration_5),
    TIP_6(R.string.tip_6_title,R.string.tip_6_description,R.drawable.tip_illustration_6),
    TIP_7(R.string.tip_7_title,R.string.tip_7_description,R.drawable.tip_illustration_7),
    TIP_8(R.string.tip_8_title,R.string.tip_8_description,R.drawable.tip_illustration_8),
    TIP_9(R.string.tip_9_title,R.string.tip_9_description,R.drawable.tip_illustration_9),
    TIP_10(R.string.tip_10_title,R.string.tip_10_description,R.drawable.tip_illustration_10);
}
