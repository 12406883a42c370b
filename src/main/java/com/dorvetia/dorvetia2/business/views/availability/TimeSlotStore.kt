package com.dorvetia.dorvetia2.business.views.availability

import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import java.util.Calendar
import java.util.Date

/**
 * Where a company's availability is kept: one Parse "TimeSlot" object per company and day, with
 * companyObj (the company's objectId, as models.TimeSlot reads it), dayDate (midnight of the day),
 * capacity (24 hourly numbers), hiddenOffers, orders and bookings. The dashboard, the availability
 * screen and the hide-services screen all read and write it through here.
 */
object TimeSlotStore {

    const val CLASS_NAME = "TimeSlot"

    // The days a business plans ahead, from today: the dashboard's rows and the availability
    // screen's day strip, position for position.
    const val DAYS_AHEAD = 30

    fun dayStart(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    // Midnight of the day after date, plus days - 1 more days.
    fun dayAfter(date: Date, days: Int = 1): Date {
        val calendar = Calendar.getInstance()
        calendar.time = dayStart(date)
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return calendar.time
    }

    /**
     * The company's records from the day of from up to, not including, until.
     */
    fun query(companyId: String, from: Date, until: Date): ParseQuery<ParseObject> {
        val query = ParseQuery.getQuery<ParseObject>(CLASS_NAME)
        query.whereEqualTo("companyObj", companyId)
        query.whereGreaterThanOrEqualTo("dayDate", dayStart(from))
        query.whereLessThan("dayDate", until)
        return query
    }

    private fun capacityOf(obj: ParseObject): ArrayList<Int> =
        ArrayList(obj.getList<Number>("capacity").orEmpty().map { it.toInt() })

    fun toTimeSlot(obj: ParseObject): TimeSlot =
        TimeSlot(obj.getString("companyObj"), obj.getDate("dayDate"), ArrayList<Number?>(capacityOf(obj)))

    fun toTimeSlotsFirebase(obj: ParseObject): TimeSlotsFirebase {
        val bookings = HashMap<String, Int>()
        obj.getMap<Any>("bookings")?.forEach { (hour, count) -> bookings[hour] = (count as Number).toInt() }
        return TimeSlotsFirebase(
            capacityOf(obj),
            obj.getString("companyObj")!!,
            obj.getDate("dayDate")!!,
            obj.getList<String>("hiddenOffers")?.let { ArrayList(it) },
            ArrayList(obj.getList<String>("orders").orEmpty()),
            bookings
        )
    }

    /**
     * Writes the capacity and hidden offers of timeSlots on every day of dates, creating the
     * days that have no record yet. The orders and bookings of a day are its own, so they are
     * never copied.
     */
    fun save(timeSlots: TimeSlotsFirebase, dates: List<Date>, callback: (ParseException?) -> Unit) {
        val days = dates.map { dayStart(it) }.distinct().sorted()
        query(timeSlots.getCompanyId(), days.first(), dayAfter(days.last()))
            .findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
                if (e != null) {
                    callback(e)
                    return@FindCallback
                }
                val existing = objects.orEmpty().associateBy { dayStart(it.getDate("dayDate")!!).time }
                val records = days.map { day ->
                    (existing[day.time] ?: ParseObject(CLASS_NAME).apply {
                        put("companyObj", timeSlots.getCompanyId())
                        put("dayDate", day)
                    }).apply {
                        put("capacity", timeSlots.getCapacity())
                        put("hiddenOffers", timeSlots.hiddenOffers ?: ArrayList<String>())
                    }
                }
                ParseObject.saveAllInBackground(records, SaveCallback { saveError: ParseException? ->
                    callback(saveError)
                })
            })
    }
}
