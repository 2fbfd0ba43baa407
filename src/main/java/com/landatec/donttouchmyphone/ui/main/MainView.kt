/*
 * An empty view contract that adds no members to BaseView.
 */
package com.landatec.donttouchmyphone.ui.main

import com.landatec.donttouchmyphone.base.BaseView

interface MainView : BaseView {

}
