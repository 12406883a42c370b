package com.dorvetia.dorvetia2.business.views.availability

import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import java.util.Date

class AddAvailabilityPresenter(private val view: AddAvailabilityView) {

    /**
     * Always answers, so the screen's progress dialog closes: a failed or empty lookup gives null,
     * and the screen starts from an empty day.
     */
    fun loadTimeSlots(date: Date) {
        val companyId = AppConfig.currentCompany()?.objectId
        if (companyId == null) {
            view.onTimeSlotsLoaded(null)
            return
        }
        TimeSlotStore.query(companyId, date, TimeSlotStore.dayAfter(date))
            .getFirstInBackground(GetCallback<ParseObject> { obj: ParseObject?, e: ParseException? ->
                view.onTimeSlotsLoaded(if (e == null && obj != null) TimeSlotStore.toTimeSlotsFirebase(obj) else null)
            })
    }

    /**
     * Stores the day's capacity and hidden offers on each selected date. A failure is told in a
     * toast, since the screen closes either way.
     */
    fun saveAvailability(dates: ArrayList<Date>, timeSlots: TimeSlotsFirebase) {
        TimeSlotStore.save(timeSlots, dates) { e ->
            if (e != null) {
                DorvetiaUtils.showToast(e.localizedMessage, DorvetiaApplication.instance)
            }
            view.closeWithoutAsking()
        }
    }
}
