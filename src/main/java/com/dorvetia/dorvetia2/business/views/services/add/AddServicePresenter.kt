package com.dorvetia.dorvetia2.business.views.services.add

import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback

/**
 * The offers of a service category for the current company, with the service items an offer can
 * include and the company's add-ons (Extra).
 */
class AddServicePresenter(private val view: AddServiceView) {

    // All service items, by English title when sorted. Both screens' callbacks are called.
    fun loadItems(sorted: Boolean) {
        val query = ParseQuery.getQuery<ParseObject>(BookingPresenter.SERVICE_ITEM_CLASS)
        query.limit = 1000
        if (sorted) query.orderByAscending("titleEn")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onItemsLoaded(ArrayList(objects.orEmpty()))
                view.showItems(ArrayList(objects.orEmpty()))
            } else {
                view.onError(e.localizedMessage ?: "")
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    // The company's add-ons in the order the wash screen lists them.
    fun loadAddOns() {
        val query = ParseQuery.getQuery<ParseObject>("Extra")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.orderByAscending("sortNumber")
        query.addAscendingOrder("maxQuantity")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onAddOnsLoaded(ArrayList(objects.orEmpty()))
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    // The company's offers in the category that are not deleted, oldest first, with the category.
    fun loadServices(category: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>("Offer")
        query.whereEqualTo("ServiceCategoryObj", category)
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.whereNotEqualTo("isDeleted", true)
        query.include("ServiceCategoryObj")
        query.orderByAscending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onServicesLoaded(ArrayList(objects.orEmpty()))
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    fun saveService(offer: ParseObject) {
        offer.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onServiceAdded(offer)
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    // Marked deleted rather than removed: orders keep pointing at their offer, and every list of
    // offers leaves out the deleted ones.
    fun deleteService(offer: ParseObject) {
        offer.put("isDeleted", true)
        offer.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onServiceDeleted(offer)
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }
}
