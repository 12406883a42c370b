package com.dorvetia.dorvetia2.business.views.assigndriver

import com.parse.ParseUser

// Callbacks of AssignDriverPresenter; each one closes the progress dialog.
interface DriverAssignView {
    fun showDrivers(drivers: List<ParseUser>)
    fun onDriverInvited()
    fun showError(msg: String)

    // The order has its driver.
    fun onAssignmentFinished()
}
