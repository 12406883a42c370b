/*
 * Runs the owner's list of orders whose service time has passed with no decision through the real
 * screens. Fixtures seed orders around yesterday. Starting the dashboard fills the shared static
 * order list, and the action-needed screen is then started from the intent the dashboard launched.
 * The test cancels one order through the reason dialog and delivers the other through the order
 * detail screen, reading the stored status after each. It then hands the detail's result back so
 * the list row shows the new status.
 */
package com.dorvetia.dorvetia2.business.views.actionneeded

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.businessOwner
import com.dorvetia.dorvetia2.business.day
import com.dorvetia.dorvetia2.business.order
import com.dorvetia.dorvetia2.business.row
import com.dorvetia.dorvetia2.business.text
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.idleUntil
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BusinessActionNeededActivityTest : AppTest() {

    /**
     * Reads the order back from the backend rather than using the local object, so the assertions
     * see what the screens saved.
     */
    private fun fetch(order: ParseObject) = ParseQuery.getQuery<ParseObject>("Order").get(order.objectId)

    @Test
    fun ordersWhoseServiceEndedAreCancelledWithAReasonOrDelivered() {
        val company = businessOwner()
        // late and done are both confirmed and dated yesterday, so both count as past service;
        // done's serviceDuration of 2.0 hours (11 to 13) still ended yesterday.
        val late = order(company, day(-1), 10)
        val done = order(company, day(-1), 11, "serviceDuration" to 2.0)
        // not waiting: decided, ending at midnight, ahead, another company's
        order(company, day(-1), 9, "status" to "delivered")
        order(company, day(-1), 9, "status" to "canceled")
        // Today at 23 plus one hour ends exactly at midnight tonight, which the assertion below
        // treats as not yet ended.
        order(company, day(0), 23, "serviceDuration" to 1.0)
        order(company, day(1), 8)
        order(Backend.save("Company", "name" to "Other"), day(-1), 10)
        // getOrders() is a static list that outlives a single screen, and clearing it keeps orders
        // from earlier runs out of the equality check below.
        BusinessActionNeededActivity.getOrders().clear()
        val dash = start(BusinessDashboardActivity::class.java).get()
        // The dashboard works out the waiting orders before it launches the action-needed screen,
        // so waiting for that launch means the list is filled.
        idleUntil { shadowOf(dash).peekNextStartedActivity() != null }
        // The order of the list matters: late (10:00) comes before done (11:00), and none of the
        // other five fixtures appear.
        assertEquals(listOf(late.objectId, done.objectId), BusinessActionNeededActivity.getOrders().map { it.objectId })
        // nextStarted(dash) takes the intent the dashboard launched, so the screen gets the same
        // extras.
        val screen = start(BusinessActionNeededActivity::class.java, nextStarted(dash)).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewActionNeeded)

        // Row 0 is late, and its cancel button opens a dialog that lists the reasons in a
        // RecyclerView.
        row(list, 0)!!.findViewById<View>(R.id.buttonCancelOrder).performClick()
        val reasons = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewNotifications)
        // Reason row 1 is expected to be saved as cancelReason "Client delay or no show".
        row(reasons, 1)!!.performClick()
        // The cancelled order leaves the list, so done moves to row 0.
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("canceled", "Client delay or no show"), fetch(late).let { listOf(it.getString("status"), it.getString("cancelReason")) })

        // Deliver does not change the order itself; it opens the detail screen with ACTION set to
        // DELIVER.
        row(list, 0)!!.findViewById<View>(R.id.buttonDeliver).performClick()
        val open = nextStarted(screen)!!
        assertEquals("DELIVER", open.getStringExtra("ACTION"))
        val detail = start(BusinessOrderDetailActivity::class.java, open).get()
        // The detail screen asks for confirmation by itself, and its positive button delivers the
        // order and sets RESULT_OK.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(detail).resultCode == Activity.RESULT_OK }
        assertEquals("delivered", fetch(done).getString("status"))
        // The list screen gets the detail's result, and the row stays with the status text
        // Delivered.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertEquals("Delivered", text(row(list, 0)!!, R.id.textViewOrderStatus))
    }
}
