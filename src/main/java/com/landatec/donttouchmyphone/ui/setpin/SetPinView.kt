/*
 * Empty contract: the PIN screen needs no presenter callbacks beyond BaseView.
 */
package com.landatec.donttouchmyphone.ui.setpin

import com.landatec.donttouchmyphone.base.BaseView

interface SetPinView : BaseView {
}
