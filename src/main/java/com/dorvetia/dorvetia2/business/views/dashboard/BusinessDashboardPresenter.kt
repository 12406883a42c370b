package com.dorvetia.dorvetia2.business.views.dashboard

import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Calendar

/**
 * The business dashboard's data: the company, its availability and orders for the days ahead, the
 * orders that still wait for the company's decision, and the accepted app versions.
 */
class BusinessDashboardPresenter(private val view: BusinessDashboardView) {

    fun fetchCompany(company: ParseObject) {
        company.fetchInBackground(GetCallback<ParseObject> { fetched: ParseObject?, e: ParseException? ->
            if (e == null && fetched != null) {
                view.onCompanyLoaded(fetched)
            } else {
                view.showMessage(e?.localizedMessage ?: "")
            }
        })
    }

    // The company's availability records from today, for the days the dashboard lists.
    fun fetchTimeslots(company: ParseObject) {
        val today = DorvetiaUtils.getCurrentDate()
        TimeSlotStore.query(company.objectId, today, TimeSlotStore.dayAfter(today, TimeSlotStore.DAYS_AHEAD))
            .findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
                if (e == null) {
                    view.onTimeslotsLoaded(objects.orEmpty().map { TimeSlotStore.toTimeSlot(it) })
                } else {
                    view.showMessage(e.localizedMessage ?: "")
                }
            })
    }

    // The company's orders that are not cancelled, from today, for the days the dashboard lists.
    fun fetchOrders(company: ParseObject) {
        val today = DorvetiaUtils.getCurrentDate()
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.whereEqualTo("companyObj", company)
        query.whereNotEqualTo("status", "canceled")
        query.whereGreaterThanOrEqualTo("dayDate", TimeSlotStore.dayStart(today))
        query.whereLessThan("dayDate", TimeSlotStore.dayAfter(today, TimeSlotStore.DAYS_AHEAD))
        query.include("userObj")
        query.orderByAscending("dayDate")
        query.addAscendingOrder("serviceTime")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onOrdersLoaded(objects.orEmpty())
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * The current company's orders still "confirmed" after their service has ended (day, hour and
     * minute, plus the service duration in hours): they wait to be delivered, rescheduled or
     * cancelled.
     */
    fun fetchActionNeeded() {
        val company = AppConfig.currentCompany() ?: return
        val now = DorvetiaUtils.getCurrentDate()
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.whereEqualTo("companyObj", company)
        query.whereEqualTo("status", "confirmed")
        query.whereLessThan("dayDate", TimeSlotStore.dayAfter(now))
        query.include("userObj")
        query.orderByAscending("dayDate")
        query.addAscendingOrder("serviceTime")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onActionNeededOrders(objects.orEmpty().filter { order ->
                    val end = Calendar.getInstance()
                    end.time = TimeSlotStore.dayStart(order.getDate("dayDate")!!)
                    end.add(Calendar.HOUR_OF_DAY, order.getInt("serviceTime"))
                    end.add(Calendar.MINUTE, order.getInt("serviceTimeMin"))
                    end.add(Calendar.MINUTE, (order.getDouble("serviceDuration") * 60).toInt())
                    end.time.before(now)
                })
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }

    // The accepted versions are the ParseConfig list "androidVersions"; without it nothing is checked.
    fun fetchVersions() {
        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
            override fun onConfigLoaded(config: ParseConfig) {
                config.getList<String>("androidVersions")?.let { view.onVersionsLoaded(it) }
            }
        })
    }
}
