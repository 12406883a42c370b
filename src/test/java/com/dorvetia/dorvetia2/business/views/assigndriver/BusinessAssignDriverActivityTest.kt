/*
 * Runs driver assignment from an order's detail screen: listing the company's drivers, inviting a
 * new one by email, assigning one to the order and removing a driver. The driver is created
 * through Backend.user, so the owner's session token is kept and restored with ParseUser.become
 * before the screens run. The detail screen refreshes after it is handed the assignment screen's
 * result. A second assignment screen is opened with the same intent for the removal step.
 */
package com.dorvetia.dorvetia2.business.views.assigndriver

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.businessOwner
import com.dorvetia.dorvetia2.business.day
import com.dorvetia.dorvetia2.business.editTextIn
import com.dorvetia.dorvetia2.business.order
import com.dorvetia.dorvetia2.business.row
import com.dorvetia.dorvetia2.business.text
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.idleUntil
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BusinessAssignDriverActivityTest : AppTest() {

    @Test
    fun ownerAssignsInvitesAndRemovesDrivers() {
        val company = businessOwner()
        // Session token of the signed-in owner, kept so the owner can be signed back in after the
        // driver is created.
        val owner = ParseUser.getCurrentUser().sessionToken
        val driver = Backend.user("userType" to "d", "companyObj" to company, "fullName" to "Driver Dan")
        ParseUser.become(owner)
        // A confirmed order for tomorrow at 10 with no driver yet.
        val booked = order(company, day(1), 10)

        // the order's detail (opened from a day's orders, the orders needing action or a review)
        val detail = start(BusinessOrderDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BusinessOrderDetailActivity::class.java).putExtra("ORDER", booked)).get()
        // Waits for the assign button to become visible before tapping it.
        idleUntil { detail.findViewById<View>(R.id.buttonAssignDriver).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.buttonAssignDriver).performClick()
        val open = nextStarted(detail)!!
        val screen = start(BusinessAssignDriverActivity::class.java, open).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewDrivers)
        // Driver Dan, who has userType d and this company, is the one row expected.
        idleUntil { row(list, 0) != null }
        assertEquals("Driver Dan", text(row(list, 0)!!, R.id.textViewDriverName))

        // an invitation the invited user answers on the home screen
        val email = Backend.email("driver")
        // The add menu item opens a framework AlertDialog, not the appcompat one, and its EditText
        // is found by walking the dialog's view tree.
        shadowOf(screen).clickMenuItem(R.id.action_add_driver)
        val ask = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        editTextIn(ask.window!!.decorView)!!.setText(email)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The request is saved in the background, so the test polls the backend until exactly one
        // request has this address.
        idleUntil { ParseQuery.getQuery<ParseObject>("DriverRequest").whereEqualTo("email", email).count() == 1 }
        val request = ParseQuery.getQuery<ParseObject>("DriverRequest").whereEqualTo("email", email).first
        // The invitation points at the owner's company and starts with status pending.
        assertEquals(listOf(company.objectId, "pending"), listOf(request.getParseObject("companyObj")!!.objectId, request.getString("status")))

        // Tapping the driver row stores the driver on the order and finishes the assignment
        // screen.
        row(list, 0)!!.performClick()
        idleUntil { screen.isFinishing }
        assertEquals(driver.objectId, ParseQuery.getQuery<ParseObject>("Order").get(booked.objectId).getParseObject("driverObj")!!.objectId)
        // A result code of 0 with no data is enough for the detail screen to show the assigned
        // driver.
        shadowOf(detail).receiveResult(open, 0, null)
        idleUntil { text(detail, R.id.textViewDetailDriver) == "Driver: Driver Dan" }

        // a removed driver is a customer again
        val again = start(BusinessAssignDriverActivity::class.java, open).get()
        // The same intent opens a fresh assignment screen for the same order.
        val drivers = again.findViewById<RecyclerView>(R.id.recyclerViewDrivers)
        idleUntil { row(drivers, 0) != null }
        // Remove asks for confirmation in an appcompat AlertDialog before it acts.
        row(drivers, 0)!!.findViewById<View>(R.id.buttonRemoveDriver).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { drivers.adapter!!.itemCount == 0 }
        // Read back from the backend, the removed user has neither userType nor companyObj.
        val removed = ParseUser.getQuery().get(driver.objectId)
        assertNull(removed.getString("userType"))
        assertNull(removed.getParseObject("companyObj"))
    }
}
