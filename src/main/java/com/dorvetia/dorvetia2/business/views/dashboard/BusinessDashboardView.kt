package com.dorvetia.dorvetia2.business.views.dashboard

import com.dorvetia.dorvetia2.models.TimeSlot
import com.parse.ParseObject

// Callbacks of BusinessDashboardPresenter.
interface BusinessDashboardView {
    fun onCompanyLoaded(company: ParseObject)

    // Any failure; it also closes the progress dialog.
    fun showMessage(msg: String)

    fun onOrdersLoaded(ordersList: List<ParseObject>)
    fun onTimeslotsLoaded(timeslots: List<TimeSlot>)
    fun onActionNeededOrders(ordersList: List<ParseObject>)

    // The app versions the server still accepts.
    fun onVersionsLoaded(versions: List<String>)
}
