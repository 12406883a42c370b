package com.dorvetia.dorvetia2.business.views.availability

import com.dorvetia.dorvetia2.models.TimeSlotsFirebase

interface AddAvailabilityView {

    // Null when the company has no record for the day yet.
    fun onTimeSlotsLoaded(timeSlots: TimeSlotsFirebase?)

    // Ends a save, whether it went through or not: the screen closes.
    fun closeWithoutAsking()
}
