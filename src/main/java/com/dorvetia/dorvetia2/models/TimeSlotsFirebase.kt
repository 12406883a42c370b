package com.dorvetia.dorvetia2.models

import java.io.Serializable
import java.util.Date

/**
 * The availability record a business edits for one day: the capacity of each of the 24 hours, the
 * company's objectId, the day, and the offers hidden on that day. It travels between the
 * availability screens as the Serializable "TIMESLOT" extra.
 *
 * Capacity and day are read through getCapacity/setCapacity and getDayDate, the names the screens
 * call.
 */
class TimeSlotsFirebase(
    private var capacity: ArrayList<Int>,
    private var companyId: String,
    private var dayDate: Date,
    var hiddenOffers: ArrayList<String>?,
    // objectIds of the orders booked on the day.
    var orders: ArrayList<String>,
    // Orders booked per hour, keyed by the hour ("0" to "23").
    var bookings: HashMap<String, Int>
) : Serializable {

    fun getCapacity(): ArrayList<Int> = capacity

    fun setCapacity(capacity: ArrayList<Int>) {
        this.capacity = capacity
    }

    fun getCompanyId(): String = companyId

    fun getDayDate(): Date = dayDate
}
