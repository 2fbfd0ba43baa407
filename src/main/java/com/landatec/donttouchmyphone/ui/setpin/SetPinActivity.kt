/*
 * Collects a four-digit PIN from on-screen keypad buttons. The digits typed so far are kept in a
 * string and copied into four display slots after each change. The public click handlers take a
 * View, which matches the signature android:onClick expects. Confirm passes a complete PIN to the
 * presenter, which stores and enables it, and then closes the screen.
 */
package com.landatec.donttouchmyphone.ui.setpin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.landatec.donttouchmyphone.R
import com.landatec.donttouchmyphone.base.BaseActivity

class SetPinActivity : BaseActivity<SetPinPresenter>(), SetPinView {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SetPinActivity::class.java))
        }
    }

    /**
     * Digits entered so far, at most four characters, empty at start.
     */
    private var pin = ""

    override fun createPresenter() = SetPinPresenter(this)
    override fun getRootView(): View = findViewById<LinearLayout>(R.id.rootLayout)
    override fun getLayoutRes() = R.layout.activity_set_pin_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.mainToolbar))
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationIcon(R.drawable.ic_back_arrow)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun onDigitClick(digit: Int) {
        // Presses after the fourth digit are ignored, so the string never grows past the four
        // display slots.
        if (pin.length < 4) {
            pin += digit
            updateDisplayedPin()
        }
    }

    /**
     * Each slot shows its digit or is blanked. For example, pin "72" shows 7 and 2 and clears the
     * third and fourth slots, which removes a digit left on screen after a delete.
     */
    private fun updateDisplayedPin() {
        findViewById<TextView>(R.id.firstDigit).text = if (pin.isNotEmpty()) pin[0].toString() else ""
        findViewById<TextView>(R.id.secondDigit).text = if (pin.length > 1) pin[1].toString() else ""
        findViewById<TextView>(R.id.thirdDigit).text = if (pin.length > 2) pin[2].toString() else ""
        findViewById<TextView>(R.id.fourthDigit).text = if (pin.length > 3) pin[3].toString() else ""
    }

    fun onDigitOneClick(view: View) = onDigitClick(1)

    fun onDigitTwoClick(view: View) = onDigitClick(2)

    fun onDigitThreeClick(view: View) = onDigitClick(3)

    fun onDigitFourClick(view: View) = onDigitClick(4)

    fun onDigitFiveClick(view: View) = onDigitClick(5)

    fun onDigitSixClick(view: View) = onDigitClick(6)

    fun onDigitSevenClick(view: View) = onDigitClick(7)

    fun onDigitEightClick(view: View) = onDigitClick(8)

    fun onDigitNineClick(view: View) = onDigitClick(9)

    fun onDigitZeroClick(view: View) = onDigitClick(0)

    fun onDeleteClick(view: View) {
        // dropLast on an empty string returns an empty string, so delete with nothing typed
        // changes nothing.
        pin = pin.dropLast(1)
        updateDisplayedPin()
    }

    fun onConfirmClick(view: View) {
        // Confirm with fewer than four digits does nothing and the screen stays open.
        if (pin.length == 4) {
            presenter.setPinCode(pin)
            finish()
        }
    }
}
