/*
 * AddOrderPresenter's results for the screen: loaded offers, created order, or a message.
 */
package com.dorvetia.dorvetia2.business.views.addorder

import com.parse.ParseObject

interface AddOrderServiceView {
    fun showMessage(msg: String)
    fun showServices(serviceList: List<ParseObject>)
    fun onOrderCreated(order: ParseObject)
}
