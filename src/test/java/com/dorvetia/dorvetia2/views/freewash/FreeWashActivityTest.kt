/*
 * Covers the loyalty stamp card and the free-wash booking it unlocks. Orders are saved for the
 * current user, and the card is reached by tapping the profile's free-wash entry on the home
 * screen. The booking screen gets its vehicle type, address and time through activity results that
 * the test passes back by hand. FreeWashPresenter.stamps is also checked directly on unsaved
 * orders listed newest first.
 */
package com.dorvetia.dorvetia2.views.freewash

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.reorder.ReorderActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FreeWashActivityTest : AppTest() {

    /**
     * Each order has serviceDuration 2.0 and is a loyalty order only when asked.
     */
    private fun order(company: ParseObject, status: String = "delivered", loyalty: Boolean = false) = Backend.save("Order",
        "userObj" to ParseUser.getCurrentUser(), "companyObj" to company, "status" to status, "isLoyalty" to loyalty, "serviceDuration" to 2.0)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The stamp card as the profile tab opens it, once its orders are shown. */
    private fun card(stamps: String): FreeWashActivity {
        val home = start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.textViewProfileFreeWash).performClick()
        // Drains started intents until the free-wash one; the sequence ends at the first null, so
        // first() throws if that activity was never started.
        val opened = generateSequence { nextStarted(home) }.first { it.component?.className == FreeWashActivity::class.java.name }
        // Waits until the count reads the expected stamps, e.g. "(7/7)" after seven delivered
        // orders.
        return start(FreeWashActivity::class.java, opened).get().also { idleUntil { it.text(R.id.completeCountTextView) == stamps } }
    }

    @Test
    fun sevenDeliveredWashesBookAFreeOneAtTheChosenVehicleAddressAndHour() {
        Backend.user("phone" to "96599000000")
        val company = Backend.save("Company", "name" to "Shine", "isCallAvailable" to false)
        repeat(7) { order(company) }
        Backend.save("ServiceCategory", "titleEn" to "Free wash", "detailsEn" to "Outside and inside", "isLoyalty" to true)
        val fw = card("(7/7)")
        idleUntil { fw.text(R.id.orderDetailTextView).endsWith("Outside and inside") }
        // At seven stamps the wash button is fully opaque and the seventh mark is visible.
        assertEquals(listOf(1f, View.VISIBLE), listOf(fw.findViewById<View>(R.id.buttonWash).alpha, fw.findViewById<View>(R.id.loyalty7TextView).visibility))
        fw.findViewById<View>(R.id.buttonWash).performClick()
        val fwd = start(FreeWashDetailSelectionActivity::class.java, nextStarted(fw)).get()

        fwd.findViewById<View>(R.id.vehicleTypeLayout).performClick()
        // The vehicle, address and time pickers each start an activity whose result is fed
        // straight back; "suv" is displayed as "SUV".
        shadowOf(fwd).receiveResult(nextStarted(fwd), Activity.RESULT_OK, Intent().putExtra("VEHICLE_TYPE", "suv"))
        fwd.findViewById<View>(R.id.addressLayout).performClick()
        val address = Places.address(Places.area())
        shadowOf(fwd).receiveResult(nextStarted(fwd), Activity.RESULT_OK, Intent().putExtra("ADDRESS", address))
        fwd.findViewById<View>(R.id.dayTimeLayout).performClick()
        val slotIntent = nextStarted(fwd)!!
        // The slot picker runs as ReorderActivity; checking the first time and continuing sets its
        // result, which is passed on unchanged.
        val slot = start(ReorderActivity::class.java, slotIntent).get()
        slot.findViewById<ListView>(R.id.listViewReorderTime).setItemChecked(0, true)
        slot.findViewById<View>(R.id.buttonReorderContinue).performClick()
        shadowOf(fwd).receiveResult(slotIntent, shadowOf(slot).resultCode, shadowOf(slot).resultIntent)
        assertEquals("SUV", fwd.text(R.id.textViewVehicleType))

        fwd.findViewById<View>(R.id.buttonWash).performClick()
        idleUntil { fwd.isFinishing }
        // Collects every started intent; exactly one must be the order detail, which shows a 0.000
        // KWD total and no pay button.
        val started = generateSequence { nextStarted(fwd) }.toList()
        val od = start(OrderDetailActivity::class.java, started.single { it.component?.className == OrderDetailActivity::class.java.name }).get()
        idleUntil { od.text(R.id.textViewLocation).isNotEmpty() }
        assertEquals(listOf("0.000 KWD", View.GONE), listOf(od.text(R.id.textViewTotal), od.findViewById<View>(R.id.buttonPay).visibility))
        // The saved free order has isLoyalty set; its items string holds the vehicle, a 0.0 price
        // and the category's English title and details, its serviceTime is the TIME the slot
        // picker returned, and the slot intent carried FREE_ORDER.
        val free = ParseQuery.getQuery<ParseObject>("Order").whereEqualTo("userObj", ParseUser.getCurrentUser()).whereEqualTo("isLoyalty", true).find().single()
        assertEquals(listOf(company.objectId, address.objectId, slotIntent.getBooleanExtra("FREE_ORDER", false), "suv###0.0###Free wash###Outside and inside######",
            shadowOf(slot).resultIntent.getIntExtra("TIME", -1), 2.0),
            listOf(free.getParseObject("companyObj")!!.objectId, free.getParseObject("addressObj")!!.objectId, true, free.getList<String>("items")!!.single(),
                free.getInt("serviceTime"), free.getDouble("serviceDuration")))
        // The new free wash resets the card to (0/7).
        card("(0/7)")
    }

    @Test
    fun stampsAreThePaidDeliveredWashesSinceTheLastFreeWashNotCanceled() {
        fun o(status: String, loyalty: Boolean = false) = ParseObject("Order").apply { put("status", status); put("isLoyalty", loyalty) }
        val newestFirst = listOf(o("delivered"), o("confirmed"), o("canceled"), o("delivered", true), o("delivered"), o("delivered"))
        // Newest first: only the delivered order above the delivered loyalty one counts, so one
        // stamp; confirmed and canceled orders add none.
        assertEquals(1, FreeWashPresenter.stamps(newestFirst).size)
        // A loyalty order that was canceled does not end the count, so all three delivered orders
        // count.
        assertEquals(3, FreeWashPresenter.stamps(listOf(o("delivered"), o("confirmed", true).apply { put("status", "canceled") }, o("delivered"), o("delivered"))).size)

        Backend.user("phone" to "96599000000")
        val company = Backend.save("Company", "name" to "Shine")
        repeat(6) { order(company) }
        order(company, "confirmed")
        // Six delivered orders plus one confirmed order give (6/7).
        val fw = card("(6/7)")
        // Below seven stamps the button is dimmed to 0.4 and the seventh mark hidden, and a tap
        // starts nothing.
        assertEquals(listOf(0.4f, View.INVISIBLE), listOf(fw.findViewById<View>(R.id.buttonWash).alpha, fw.findViewById<View>(R.id.loyalty7TextView).visibility))
        fw.findViewById<View>(R.id.buttonWash).performClick()
        assertEquals(null, nextStarted(fw))

        // Opened with no extras and nothing chosen, the wash button only shows the
        // mandatory-fields toast.
        val fwd = start(FreeWashDetailSelectionActivity::class.java).get()
        fwd.findViewById<View>(R.id.buttonWash).performClick()
        assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast())
    }
}
