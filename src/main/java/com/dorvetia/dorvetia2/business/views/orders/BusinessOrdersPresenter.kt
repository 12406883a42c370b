package com.dorvetia.dorvetia2.business.views.orders

import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

class BusinessOrdersPresenter(private val view: BusinessOrdersView) {

    /**
     * The current company's orders from the day of start to the day of end, both included, in
     * the order of their day and hour.
     */
    fun loadOrders(start: Date, end: Date) {
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.whereGreaterThanOrEqualTo("dayDate", TimeSlotStore.dayStart(start))
        query.whereLessThan("dayDate", TimeSlotStore.dayAfter(end))
        query.include("userObj")
        query.orderByAscending("dayDate")
        query.addAscendingOrder("serviceTime")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showOrders(objects.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
