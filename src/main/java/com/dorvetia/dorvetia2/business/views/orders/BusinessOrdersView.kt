/*
 * Receives the presenter's order list, or an error message on failure.
 */
package com.dorvetia.dorvetia2.business.views.orders

import com.parse.ParseObject

interface BusinessOrdersView {
    fun showOrders(orders: List<ParseObject>)
    fun showError(msg: String)
}
