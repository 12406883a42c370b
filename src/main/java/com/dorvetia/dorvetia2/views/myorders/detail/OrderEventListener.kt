package com.dorvetia.dorvetia2.views.myorders.detail

import com.parse.ParseObject

/**
 * Results of OrderPresenter.
 */
interface OrderEventListener {

    // After the rating was removed.
    fun onOrderUpdated(order: ParseObject)

    // After the rating was saved.
    fun onOrderCompleted()

    // msg is a text or a string resource id.
    fun showError(msg: Any)

    fun onOrderRefreshed(order: ParseObject, shouldOpenMap: Boolean)

    fun onOrderCancelled(order: ParseObject)

    // offer is the order's offer, with its company; items is not used by the screen.
    fun onReorderRequested(offer: ParseObject, items: List<ParseObject>?)
}
