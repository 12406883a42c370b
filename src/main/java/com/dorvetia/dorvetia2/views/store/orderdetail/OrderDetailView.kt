package com.dorvetia.dorvetia2.views.store.orderdetail

import com.parse.ParseObject

/**
 * Results of OrderDetailPresenter for the store order screen.
 */
interface OrderDetailView {

    // The order's address, with its area.
    fun showAddress(address: ParseObject)

    // The order's StoreOrderItem rows, each with its store item.
    fun showOrderItems(orderItems: List<ParseObject>)

    fun showMessage(msg: String)

    // After the rating was saved.
    fun requestReview()

    fun onOrderChanged(order: ParseObject?)
}
