/*
 * Callbacks that OrderListPresenter delivers to its screen.
 */
package com.dorvetia.dorvetia2.views.myorders

import com.parse.ParseObject

interface OrderListView {

    fun onOrdersLoaded(orders: List<ParseObject>)

    fun showError(msg: String)
}
