package com.dorvetia.dorvetia2.views.myorders

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The orders of the signed-in user, newest service first: a customer's own orders (userObj), or
 * the orders a driver is assigned to (driverObj), optionally of one status.
 */
class OrderListPresenter(private val view: OrderListView) {

    fun loadOrders(mode: String, status: String?) {
        val user = ParseUser.getCurrentUser()
        if (user == null) {
            view.onOrdersLoaded(emptyList())
            return
        }
        val query = ParseQuery.getQuery<ParseObject>("Order")
        if (mode == OrderListFragment.MODE_DRIVER) {
            query.whereEqualTo("driverObj", user)
            // The driver's order screen messages the customer and maps the address.
            query.include("userObj")
            query.include("addressObj.areaObj")
        } else {
            query.whereEqualTo("userObj", user)
        }
        if (status != null) {
            query.whereEqualTo("status", status)
        }
        // The order screen reads these without fetching them.
        query.include("companyObj")
        query.include("vehicleObj")
        query.include("charityCampaignObj")
        query.orderByDescending("dayDate")
        query.addDescendingOrder("serviceTime")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { orders: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onOrdersLoaded(orders.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
