package com.dorvetia.dorvetia2.business.views.orderdetail

import com.parse.ParseObject

interface BusinessOrderDetailView {

    // The order as the server has it, with its customer, address and driver.
    fun onOrderLoaded(order: ParseObject)

    // A change to the order was saved.
    fun onOrderSaved(order: ParseObject)

    fun showError(msg: String)
}
