/*
 * Sets a view's visibility and returns the same view, so calls can be chained.
 */
package com.landatec.donttouchmyphone.extentions

import android.view.View

fun View.visible(): View {
   visibility = View.VISIBLE
   return this
}

fun View.invisible(): View {
   visibility = View.INVISIBLE
   return this
}

fun View.gone(): View {
   visibility = View.GONE
   return this
}
