package com.dorvetia.dorvetia2.views.freewash

import com.parse.ParseObject

/**
 * Results of FreeWashPresenter. The stamp card implements the loads, the booking screen the order.
 */
interface OrderView {

    fun showError(message: String)

    // The orders that count as stamps, newest first.
    fun onOrdersLoaded(orders: List<ParseObject>) {}

    // The free-wash service category, with detailsEn and detailsAr.
    fun onServiceLoaded(service: ParseObject) {}

    // The free order, saved with its company.
    fun onOrderPlaced(order: ParseObject) {}
}
