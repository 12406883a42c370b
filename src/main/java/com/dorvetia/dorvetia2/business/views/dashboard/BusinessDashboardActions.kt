package com.dorvetia.dorvetia2.business.views.dashboard

import com.parse.ParseObject
import java.util.Date

// Listener of the dashboard's AvailabilityAdapter: one row per day.
interface BusinessDashboardActions {

    // Opens the day's orders.
    fun onDateSelected(date: Date)

    // Opens the day's availability; position is the day's row, counted from today.
    fun onAvailabilityRequested(date: Date, ordersList: ArrayList<ParseObject>, position: Int)
}
