package com.dorvetia.dorvetia2.business.views.salesreport

import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

class SalesReportPresenter(private val view: SalesReportView) {

    /**
     * One page of the current company's orders that are not cancelled, of the days from start to
     * end (both midnights; the end day is included). type "dorvetia" keeps the orders customers
     * placed in the app, "sp" the company's own sales to phone customers (those carry their
     * mobileNumber), "all" both.
     */
    fun fetchOrders(skip: Int, start: Date, end: Date, type: String) {
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.whereNotEqualTo("status", "canceled")
        query.whereGreaterThanOrEqualTo("dayDate", start)
        query.whereLessThan("dayDate", TimeSlotStore.dayAfter(end))
        when (type) {
            "dorvetia" -> query.whereDoesNotExist("mobileNumber")
            "sp" -> query.whereExists("mobileNumber")
        }
        query.orderByAscending("createdAt")
        query.skip = skip
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onOrdersLoaded(objects.orEmpty())
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }
}
