package com.dorvetia.dorvetia2.driver.views.orderdetail

import com.parse.ParseObject

interface DriverOrderDetailView {

    fun onMessage(msg: String)

    // The order's customer, fetched.
    fun showClientInfo(user: ParseObject)

    // The ready-made notifications the driver can send to the customer.
    fun showNotifications(notifications: List<ParseObject>)

    // The order as the server has it now.
    fun onOrderLoaded(orderObject: ParseObject)

    // A change to the order was saved.
    fun onOrderRefreshed()
}
