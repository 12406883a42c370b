package com.dorvetia.dorvetia2.views.freewash

import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Date

/**
 * The loyalty card: every delivered order the customer paid for is a stamp, and seven stamps give
 * one free wash (an Order with isLoyalty). Booking it starts a new card; a canceled free wash gives
 * its stamps back. The free wash is the ServiceCategory marked isLoyalty, done by the company of
 * the last stamp.
 */
class FreeWashPresenter(private val view: OrderView) {

    companion object {
        private const val ORDER_CLASS = "Order"
        const val STAMPS_FOR_FREE_WASH = 7

        /**
         * The stamps among the user's orders, newest first: the delivered orders that are not free
         * washes, placed after the last free wash that was not canceled.
         */
        fun stamps(orders: List<ParseObject>): List<ParseObject> =
            orders.takeWhile { !it.getBoolean("isLoyalty") || it.getString("status") == "canceled" }
                .filter { it.getString("status") == "delivered" && !it.getBoolean("isLoyalty") }
    }

    private fun loadStamps(onLoaded: (List<ParseObject>) -> Unit) {
        val query = ParseQuery.getQuery<ParseObject>(ORDER_CLASS)
        query.whereEqualTo("userObj", ParseUser.getCurrentUser())
        query.include("companyObj")
        query.orderByDescending("createdAt")
        query.limit = 1000
        query.findInBackground { orders, e ->
            if (e == null) {
                onLoaded(stamps(orders.orEmpty()))
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    fun loadOrders() {
        loadStamps { view.onOrdersLoaded(it) }
    }

    fun loadService() {
        val query = ParseQuery.getQuery<ParseObject>("ServiceCategory")
        query.whereEqualTo("isLoyalty", true)
        query.orderByDescending("createdAt")
        query.getFirstInBackground { service, e ->
            if (e == null && service != null) {
                view.onServiceLoaded(service)
            } else {
                view.showError(DorvetiaApplication.instance.getString(R.string.free_wash_not_available))
            }
        }
    }

    /**
     * Books the free wash of category at date (a day), hour and minute, once the card is full.
     */
    fun placeOrder(vehicleType: String, vehicle: ParseObject?, category: ParseObject?, address: ParseObject?,
                   date: Date, hour: Int, minute: Int) {
        loadStamps { stamps ->
            val company = stamps.firstOrNull()?.getParseObject("companyObj")
            if (stamps.size < STAMPS_FOR_FREE_WASH || company == null || category == null) {
                view.showError(DorvetiaApplication.instance.getString(R.string.free_wash_not_available))
                return@loadStamps
            }
            if (address == null) {
                view.showError(DorvetiaApplication.instance.getString(R.string.all_fileds_are_mandatory))
                return@loadStamps
            }
            val order = ParseObject(ORDER_CLASS)
            order.put("userObj", ParseUser.getCurrentUser())
            order.put("companyObj", company)
            order.put("addressObj", address)
            vehicle?.let { order.put("vehicleObj", it) }
            order.put("status", "confirmed")
            order.put("isLoyalty", true)
            order.put("isPaid", true)
            order.put("paymentMethod", "loyalty")
            order.put("price", 0.0)
            order.put("dayDate", date)
            order.put("serviceTime", hour)
            order.put("serviceTimeMin", minute)
            order.put("serviceDuration", stamps.first().getDouble("serviceDuration"))
            // Same record as a booked offer: type###price###titleEn###detailsEn###titleAr###detailsAr.
            order.put("items", listOf(listOf(vehicleType, "0.0", category.getString("titleEn").orEmpty(),
                category.getString("detailsEn").orEmpty(), category.getString("titleAr").orEmpty(),
                category.getString("detailsAr").orEmpty()).joinToString("###")))
            order.saveInBackground { e ->
                if (e == null) {
                    view.onOrderPlaced(order)
                } else {
                    view.showError(e.message.orEmpty())
                }
            }
        }
    }
}
