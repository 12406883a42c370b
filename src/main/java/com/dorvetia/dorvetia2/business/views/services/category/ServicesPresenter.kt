package com.dorvetia.dorvetia2.business.views.services.category

import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class ServicesPresenter(private val view: ServicesView) {

    /**
     * The current company's offers that are not deleted, with their service category (its titles
     * stand in for an offer without its own).
     */
    fun loadServices() {
        val query = ParseQuery.getQuery<ParseObject>("Offer")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.whereNotEqualTo("isDeleted", true)
        query.include("ServiceCategoryObj")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onServicesLoaded(objects.orEmpty())
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    // Saves the day's record, hidden offers included, in the same store as the availability screen.
    fun saveTimeSlots(timeSlots: TimeSlotsFirebase) {
        TimeSlotStore.save(timeSlots, listOf(timeSlots.getDayDate())) { e ->
            if (e == null) {
                view.onTimeSlotsSaved(timeSlots)
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        }
    }
}
