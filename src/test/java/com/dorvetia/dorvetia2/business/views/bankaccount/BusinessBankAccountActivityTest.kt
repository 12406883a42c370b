/*
 * Checks that the bank account screen shows the company's contact person and a masked IBAN. It
 * also checks that the contact menu lists the call center email from ParseConfig and dials the
 * number ParseConfig gives for the company's country. owner() makes this company the app's company
 * before the screen starts.
 */
package com.dorvetia.dorvetia2.business.views.bankaccount

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.owner
import com.dorvetia.dorvetia2.business.views.tapMenu
import com.dorvetia.dorvetia2.idleUntil
import com.parse.ParseConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BusinessBankAccountActivityTest : AppTest() {

    @Test
    fun ownerSeesTheMaskedIbanAndCallsTheCallCenterOfTheCountry() {
        // The country kw from owner() selects the callCenter_kw key read below.
        owner("contactPerson" to "Ali Hassan", "iban" to "KW81 CBKU 0000 1234")
        val bank = start(BusinessBankAccountActivity::class.java).get()
        assertEquals("Ali Hassan", bank.findViewById<TextView>(R.id.textViewName).text.toString())
        // the last quarter (4 of 19 characters) shows; the spaces keep their place
        assertEquals("XXXX XXXX XXXX 1234", bank.findViewById<TextView>(R.id.textViewIban).text.toString())

        // tapMenu also asserts that the contact item is visible.
        bank.tapMenu(R.id.toolbar, R.id.action_contact)
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val config = ParseConfig.get()
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(config.getString("callCenterEmail"), rows.adapter.getItem(0))
        // Row 0 of the dialog is the email, and clicking row 1 starts a dial.
        shadowOf(rows).performItemClick(1)
        val dial = nextStarted(bank)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial data is tel: followed by the ParseConfig number for kw.
        assertEquals("tel:" + config.getString("callCenter_kw"), dial.data.toString())
    }

}
