/*
 * Tests the order list for a customer and for a driver's status tab. order saves an Order with one
 * item line and a dayDate offset by the given number of days, plus any extra fields. titles
 * settles the UI and reads the title texts from the list's views. The customer test opens a row,
 * returns a changed order and checks that the row updates. The driver test checks which orders a
 * status tab keeps.
 */
package com.dorvetia.dorvetia2.views.myorders

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.*
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class MyOrdersTest : AppTest() {

    /**
     * The title sits in the third ###-separated field of the item line, which is the text titles
     * later reads back.
     */
    private fun order(title: String, days: Int, vararg fields: Pair<String, Any?>) = Backend.save("Order",
        "items" to listOf("sedan###5.0###$title######"), "dayDate" to Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time, *fields)

    private fun titles(activity: Activity): List<String> {
        settle()
        return activity.findViewById<RecyclerView>(R.id.recyclerViewOrderList).allViews()
            .filter { it.id == R.id.textViewOrderListTitle }.map { (it as TextView).text.toString() }
    }

    @Test
    fun customerOrdersNewestFirstOpenAndComeBackChanged() {
        val user = Backend.user()
        order("Last week", -7, "userObj" to user, "status" to "delivered")
        order("Tomorrow", 1, "userObj" to user, "status" to "confirmed")
        val orders = start(MyOrdersActivity::class.java).get()
        // The list is newest first by dayDate, so the order one day ahead comes before the one
        // seven days back.
        idleUntil { titles(orders) == listOf("Tomorrow", "Last week") }
        val list = orders.findViewById<RecyclerView>(R.id.recyclerViewOrderList)
        list.findContainingItemView(list.textView("Last week")!!)!!.performClick()
        val detail = nextStarted(orders)!!
        // The detail screen gets the tapped row's position, here 1 for the second row.
        assertEquals(listOf(OrderDetailActivity::class.java.name, 1), listOf(detail.component?.className, detail.getIntExtra("POSITION", -1)))
        val changed = detail.getParcelableExtra<ParseObject>("DATA")!!.apply { put("status", "canceled") }
        // Returning the order at position 1 with status canceled updates that row, which then
        // shows the cancelled label.
        shadowOf(orders).receiveResult(detail, Activity.RESULT_OK, Intent().putExtra("POSITION", 1).putExtra("ORDER", changed))
        settle()
        assertNotNull(orders.textView(orders.getString(R.string.cancelled)))
    }

    @Test
    fun driverTabListsOnlyItsOrdersOfTheTabStatus() {
        val driver = Backend.user("userType" to "d")
        order("Coming", 1, "driverObj" to driver, "status" to "confirmed")
        order("Done", -1, "driverObj" to driver, "status" to "delivered")
        order("Someone else's", -1, "status" to "delivered")
        val host = start(MyOrdersActivity::class.java).get()
        // Tab index 2 is Delivered. Only the driver's delivered order appears, not its confirmed
        // one or another user's delivered one.
        val tabs = OrdersPagerAdapter(host.supportFragmentManager, listOf("All", "Confirmed", "Delivered", "Canceled"), "driver")
        host.supportFragmentManager.beginTransaction().replace(R.id.container, tabs.getItem(2)).commitNow()
        idleUntil { titles(host) == listOf("Done") }
    }
}
