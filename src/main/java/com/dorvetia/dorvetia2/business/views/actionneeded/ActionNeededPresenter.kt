package com.dorvetia.dorvetia2.business.views.actionneeded

import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.SaveCallback

class ActionNeededPresenter(private val view: OrderListView) {

    /**
     * Cancels the order with the reason in cancelReason, then notes it in the order's log, where a
     * typed reason is told apart from one picked from the list.
     */
    fun cancelOrder(reason: String, order: ParseObject, isTypedReason: Boolean) {
        order.put("status", "canceled")
        order.put("cancelReason", reason)
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                DorvetiaUtils.addOrderNote(
                    order,
                    String.format(if (isTypedReason) "Order canceled by the company (typed reason): %s" else "Order canceled by the company: %s", reason)
                )
                view.removeOrderAndRefresh()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
