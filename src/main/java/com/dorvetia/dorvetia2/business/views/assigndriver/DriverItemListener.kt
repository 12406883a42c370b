package com.dorvetia.dorvetia2.business.views.assigndriver

import com.parse.ParseUser

// Listener of DriversAdapter.
interface DriverItemListener {

    // The row was tapped: the driver takes the order.
    fun assignDriver(driver: ParseUser)

    // The row's remove button: the driver leaves the company once confirmed.
    fun confirmRemoveDriver(driver: ParseUser)
}
