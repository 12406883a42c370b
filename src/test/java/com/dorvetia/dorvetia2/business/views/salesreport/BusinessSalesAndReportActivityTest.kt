/*
 * Drives the sales report screen end to end. Orders saved to the backend feed the report, and a
 * radio button picks which orders count. The report's dialog message is then read back line by
 * line and compared. Each call to report starts a fresh activity, so every kind of report is
 * computed from the backend anew.
 */
package com.dorvetia.dorvetia2.business.views.salesreport

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.businessOwner
import com.dorvetia.dorvetia2.business.day
import com.dorvetia.dorvetia2.business.order
import com.dorvetia.dorvetia2.idleUntil
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BusinessSalesAndReportActivityTest : AppTest() {

    /** Today's report of the kind the radio button picks, line by line. */
    private fun report(kind: Int): List<String> {
        val sales = start(BusinessSalesAndReportActivity::class.java).get()
        sales.findViewById<RadioButton>(kind).isChecked = true
        sales.findViewById<View>(R.id.get_report_btn).performClick()
        // The dialog appears only after the click is handled, so the test waits until the fragment
        // tagged "dialog" exists and is showing; reading it earlier would find no dialog.
        idleUntil { (sales.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog?.isShowing == true }
        val dialog = (sales.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.lines()
    }

    @Test
    fun reportTotalsSalesPerPaymentMethodAndCommission() {
        val company = businessOwner()
        // 10 × 0.2
        order(company, day(0), 9, "paymentMethod" to "knet", "commission" to 0.2)
        // a gift: (20 + 2) × 0.1 − 2
        order(company, day(0), 10, "paymentMethod" to "cc", "price" to 20.0, "gift" to 2.0, "commission" to 0.1)
        // a discount: the maximum gift (10) × (0.2 − 0.05), and the extra's 5 × 0.2; booked by phone
        order(company, day(0), 11, "paymentMethod" to "cod", "commission" to 0.2, "discount" to 0.05,
            "extras" to listOf("x###Wax###a###b###5.0###0.2"), "mobileNumber" to "99001122")
        // A canceled order from today and an order from yesterday are left out of every count and
        // total, so only the first three orders add up to 10 + 20 + 15 = 45.
        order(company, day(0), 12, "paymentMethod" to "knet", "status" to "canceled")
        order(company, day(-1), 12, "paymentMethod" to "knet")
        // Commission adds up as 2.000 + 0.200 + 2.500 = 4.700, and Extras counts the one extra of
        // the cash order.
        assertEquals(listOf("KNET: 1 orders, 10.000 KWD", "Card: 1 orders, 20.000 KWD", "Promo code: 0 orders, 0.000 KWD",
            "Cash and other: 1 orders, 15.000 KWD", "Total: 45.000 KWD", "Sedan: 3", "SUV: 0", "CUV: 0", "Motorcycle: 0",
            "Boat: 0", "Extras: 1", "Commission: 4.700 KWD"), report(R.id.radioAllOrders))
        // the company's own sales are those to phone customers
        val own = report(R.id.radioSalesOrders)
        assertEquals(listOf("KNET: 0 orders, 0.000 KWD", "Cash and other: 1 orders, 15.000 KWD", "Commission: 2.500 KWD"),
            listOf(own[0], own[3], own[11]))
        // The remaining orders, 10 + 20, give the 30.000 total at line index 4.
        assertEquals("Total: 30.000 KWD", report(R.id.radioDorvetiaOrders)[4])
    }

    @Test
    fun laterPagesUseTheFirstPagesRange() {
        val company = businessOwner()
        // One order more than a thousand means the query returns more than one page; all 1001 must
        // appear in the SUV count, which holds only if later pages query the same day as the
        // first.
        ParseObject.saveAll((1..1001).map {
            ParseObject("Order").apply {
                put("companyObj", company)
                put("dayDate", day(0))
                put("status", "confirmed")
                put("items", listOf("suv###1.0"))
                put("price", 1.0)
            }
        })
        assertEquals("SUV: 1001", report(R.id.radioAllOrders)[6])
    }
}
