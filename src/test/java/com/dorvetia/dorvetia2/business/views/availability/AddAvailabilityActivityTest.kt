/*
 * Exercises the owner's availability screen for a day. It covers capacity counters per hour, a
 * strip of days that an edit applies to, services hidden at an hour, and booking an order at an
 * hour for a phone customer. Most tests reach the screen through the dashboard's first row, which
 * is today, and the screen is usable once its timeSlots field is set. Saved TimeSlot records are
 * read back by company id and day, and the results of child screens are handed back with
 * receiveResult so the hour rows update.
 */
package com.dorvetia.dorvetia2.business.views.availability

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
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
import com.dorvetia.dorvetia2.business.views.confirm
import com.dorvetia.dorvetia2.business.views.addorder.AddOrderServiceActivity
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.business.views.services.BusinessDisableAvailabilitySpecificTimeActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.vehicle.vehicletype.VehicleTypeActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AddAvailabilityActivityTest : AppTest() {

    /** Today's availability, opened from the dashboard's first row. */
    private fun availability(): AddAvailabilityActivity {
        // Row 0 of the dashboard's days is today, so the screen opens for day(0), as the saved
        // dates below confirm.
        val dash = start(BusinessDashboardActivity::class.java).get()
        val days = dash.findViewById<RecyclerView>(R.id.recyclerViewAvailability)
        idleUntil { row(days, 0) != null }
        row(days, 0)!!.findViewById<View>(R.id.buttonAvailability).performClick()
        val aa = start(AddAvailabilityActivity::class.java, nextStarted(dash)).get()
        // timeSlots stays null until the day's slots have loaded, and every test waits for it
        // before touching any hour.
        idleUntil { aa.timeSlots != null }
        return aa
    }

    /**
     * Hours are row positions 0 to 23, so hour 10 is row 10; scrolling first gets the row laid out
     * before row() looks it up.
     */
    private fun hour(aa: AddAvailabilityActivity, hour: Int): View {
        val hours = aa.findViewById<RecyclerView>(R.id.recyclerViewAvailability)
        hours.scrollToPosition(hour)
        return row(hours, hour)!!
    }

    /**
     * TimeSlot stores companyObj as the company's id string, not as a pointer, so the query
     * matches objectId. Sorting by dayDate makes the lists compare in date order.
     */
    private fun records(company: ParseObject): List<ParseObject> = ParseQuery.getQuery<ParseObject>("TimeSlot")
        .whereEqualTo("companyObj", company.objectId).orderByAscending("dayDate").find()

    @Test
    fun capacityEditedOnOneDayIsSavedOnEverySelectedDay() {
        val company = businessOwner()
        // An order today at 23 is expected to show in hour 23's booked count.
        order(company, day(0), 23)
        val aa = availability()
        assertEquals("Orders: 1", text(hour(aa, 23), R.id.textViewBookedOrders))
        // Two taps take hour 10 from 0 to 2.
        repeat(2) { hour(aa, 10).findViewById<View>(R.id.buttonCapacityPlus).performClick() }
        // no hour goes below zero
        hour(aa, 9).findViewById<View>(R.id.buttonCapacityMinus).performClick()
        // No TimeSlot exists for today, so hour 9 starts at 0 and minus has nothing to take away.
        assertEquals("0", text(hour(aa, 9), R.id.textViewCapacity))
        // tomorrow joins the edited day, which stays selected
        val strip = aa.findViewById<RecyclerView>(R.id.recyclerViewDays)
        row(strip, 1)!!.performClick()
        row(strip, 0)!!.performClick()
        // Saving writes a TimeSlot for each selected day and finishes the screen.
        shadowOf(aa).clickMenuItem(R.id.action_save)
        idleUntil { aa.isFinishing }
        val saved = records(company)
        assertEquals(listOf(day(0), day(1)), saved.map { it.getDate("dayDate") })
        for (record in saved) {
            // subList(9, 11) covers hours 9 and 10, which read 0 and 2 on both days, so the edit
            // was copied to tomorrow and not kept on today alone.
            assertEquals(listOf(0, 2), record.getList<Number>("capacity")!!.subList(9, 11).map { it.toInt() })
        }
    }

    @Test
    fun servicesHiddenAtOneHourAreKeptOnTheDay() {
        val company = businessOwner()
        val offer = Backend.save("Offer", "companyObj" to company, "title" to "Full wash", "priceSedan" to 5.0)
        val aa = availability()
        // Hide services for hour 10 opens a list of the company's offers.
        hour(aa, 10).findViewById<View>(R.id.buttonHideServices).performClick()
        val open = nextStarted(aa)!!
        val hide = start(BusinessDisableAvailabilitySpecificTimeActivity::class.java, open).get()
        val list = hide.findViewById<RecyclerView>(R.id.recyclerViewServices)
        idleUntil { row(list, 0) != null }
        assertEquals("Full wash", text(row(list, 0)!!, R.id.textViewServiceTitle))
        // Switching the offer off saves right away, with no save step, and the record appears in
        // the backend.
        row(list, 0)!!.findViewById<View>(R.id.switchServiceVisible).performClick()
        // Each entry is the offer id and the hour joined by ###.
        val hidden = listOf(offer.objectId + "###10")
        // singleOrNull expects one TimeSlot for today once the switch is saved.
        idleUntil { records(company).singleOrNull()?.getList<String>("hiddenOffers") == hidden }
        hide.onBackPressed()
        // The hide screen's result is handed back to update the open screen's timeSlots, which the
        // next line checks.
        shadowOf(aa).receiveResult(open, shadowOf(hide).resultCode, shadowOf(hide).resultIntent)
        assertEquals(hidden, aa.timeSlots!!.hiddenOffers)
    }

    @Test
    fun orderBookedAtAnHourForAPhoneCustomer() {
        val company = businessOwner()
        Backend.save("Offer", "companyObj" to company, "title" to "Full wash", "priceSedan" to 5.0, "slots" to 1.0)
        val aa = availability()
        // Add order first asks for a vehicle type. The service picker is started only after that
        // result comes back.
        hour(aa, 10).findViewById<View>(R.id.buttonAddOrder).performClick()
        val pick = nextStarted(aa)!!
        val types = start(VehicleTypeActivity::class.java, pick).get()
        types.findViewById<View>(R.id.v_type_sedan_frameLayout).performClick()
        // Feeding back the type screen's result makes the availability screen start
        // AddOrderServiceActivity.
        shadowOf(aa).receiveResult(pick, Activity.RESULT_OK, shadowOf(types).resultIntent)
        val open = nextStarted(aa)!!
        val add = start(AddOrderServiceActivity::class.java, open).get()
        val list = add.findViewById<RecyclerView>(R.id.recyclerViewCategory)
        idleUntil { row(list, 0) != null }
        row(list, 0)!!.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The phone number typed into the dialog's EditText becomes the order's mobileNumber.
        editTextIn(ask.window!!.decorView)!!.setText("99001122")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { add.isFinishing }
        val created = shadowOf(add).resultIntent.getParcelableExtra<ParseObject>("ORDER")!!
        val saved = ParseQuery.getQuery<ParseObject>("Order").get(created.objectId)
        // The saved order carries the phone, hour 10, today, the offer's sedan price of 5.0 and
        // this company.
        assertEquals(listOf("99001122", 10, day(0), 5.0, company.objectId), listOf(saved.getString("mobileNumber"),
            saved.getInt("serviceTime"), saved.getDate("dayDate"), saved.getDouble("price"), saved.getParseObject("companyObj")!!.objectId))
        // Handing the ORDER result back raises hour 10's count from 0 to 1.
        shadowOf(aa).receiveResult(open, Activity.RESULT_OK, shadowOf(add).resultIntent)
        assertEquals("Orders: 1", text(hour(aa, 10), R.id.textViewBookedOrders))
    }

    @Test
    fun orderAddedOnAScreenOpenedWithoutOrdersIsListed() {
        val company = businessOwner()
        // Started with no extras from the dashboard, the screen still loads, and the order below
        // shows it is on today.
        val aa = start(AddAvailabilityActivity::class.java).get()
        idleUntil { aa.timeSlots != null }
        hour(aa, 10).findViewById<View>(R.id.buttonAddOrder).performClick()
        // The first launched screen is answered with TIME 10, and the second with an ORDER at 10
        // today.
        shadowOf(aa).receiveResult(nextStarted(aa)!!, Activity.RESULT_OK, Intent().putExtra("TIME", 10))
        shadowOf(aa).receiveResult(nextStarted(aa)!!, Activity.RESULT_OK, Intent().putExtra("ORDER", order(company, day(0), 10)))
        // The order is counted even though the screen began without any orders passed in.
        assertEquals("Orders: 1", text(hour(aa, 10), R.id.textViewBookedOrders))
    }

    @Test
    fun clearedCapacitiesAreOfferedForSavingOnBack() {
        val company = businessOwner()
        // Every hour starts at capacity 1, so clearing has something to change.
        Backend.save("TimeSlot", "companyObj" to company.objectId, "dayDate" to day(0), "capacity" to List(24) { 1 })
        val aa = availability()
        // Clear sets all 24 hours to 0 on screen without saving.
        shadowOf(aa).clickMenuItem(R.id.action_clear)
        // Back with unsaved changes does not finish the screen; it asks first.
        aa.onBackPressed()
        assertFalse(aa.isFinishing)
        // Confirming saves the changes and then finishes the screen.
        confirm()
        idleUntil { aa.isFinishing }
        // single() fails if there are two records, so the existing record was updated and not
        // duplicated.
        assertEquals(List(24) { 0 }, records(company).single().getList<Number>("capacity")!!.map { it.toInt() })
    }
}
