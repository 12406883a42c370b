package com.dorvetia.dorvetia2.presenter.booking

import com.dorvetia.dorvetia2.models.TimeSlot
import com.parse.ParseObject

/**
 * Results of BookingPresenter. The wash screen and the booking tab both use the presenter, and
 * each overrides what it asks for, so every result but onError has an empty default.
 */
interface WashDetailView {

    fun onError(msg: String)

    // The cart item built for the offer, to be checked out with the offer.
    fun openCheckout(parseObject: ParseObject, offer: ParseObject) {}

    // The service items an offer can include.
    fun onItemsLoaded(itemsList: List<ParseObject>) {}

    fun onVehicleSelected(vehicle: ParseObject) {}

    fun onCompaniesLoaded(companyList: ArrayList<ParseObject>) {}

    fun onTimeSlotsLoaded(timeSlots: ArrayList<TimeSlot>) {}

    fun onCartSelected(parseObject: ParseObject) {}

    // Service categories, each followed by its offers.
    fun onServicesLoaded(servicesList: ArrayList<Any>) {}

    fun showProgress() {}

    fun hideProgress() {}

    // Washes in the cart.
    fun onCountUpdated(count: Int) {}

    // An order asked for by its objectId, with its company.
    fun onOrderLoaded(order: ParseObject) {}
}
