package com.dorvetia.dorvetia2.business.views.services.category

import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.parse.ParseObject

/**
 * Callbacks of ServicesPresenter, and the listener of ServicesAdapter (onHiddenOffersChanged).
 */
interface ServicesView {
    fun onServicesLoaded(servicesList: List<ParseObject>)
    fun onError(msg: String)

    // The day's hidden offers after a switch in the list was changed.
    fun onHiddenOffersChanged(hiddenOffers: ArrayList<String>)

    fun onTimeSlotsSaved(timeSlotsFirebase: TimeSlotsFirebase)
}
