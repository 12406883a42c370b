/*
 * Each method works on the ParseObject it is passed and reports through the view. refreshOrder
 * fetches the order again by objectId with its pointers included. deliverOrder and rescheduleOrder
 * set fields on the same object, save it, and only after a successful save add the log note and
 * send the push. A failed save goes to showError with the fields still set locally.
 */
package com.dorvetia.dorvetia2.business.views.orderdetail

import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import java.util.Date

/**
 * The company's decisions on one of its orders: delivered, or moved to another day and hour. Each
 * is noted in the order's log, and a customer with an account gets a push.
 */
class BusinessOrderDetailPresenter(private val view: BusinessOrderDetailView) {

    fun refreshOrder(order: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>("Order")
        // The customer, address with its area, driver and company are included so the screen and
        // the delivery push can read them without further fetches.
        query.include("userObj")
        query.include("addressObj")
        query.include("addressObj.areaObj")
        query.include("driverObj")
        query.include("companyObj")
        query.getInBackground(order.objectId, GetCallback<ParseObject> { fresh: ParseObject?, e: ParseException? ->
            if (e == null && fresh != null) {
                view.onOrderLoaded(fresh)
            } else {
                view.showError(e?.localizedMessage ?: "")
            }
        })
    }

    /**
     * The push names the company only when companyObj carries data, which a prior refreshOrder
     * provides. The order is passed to onOrderSaved as the same object that was saved.
     */
    fun deliverOrder(order: ParseObject) {
        order.put("status", "delivered")
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                DorvetiaUtils.addOrderNote(order, "Order delivered")
                DorvetiaUtils.finishOrder(order)
                order.getParseUser("userObj")?.let {
                    DorvetiaUtils.sendPush(
                        it,
                        String.format("Service delivered by %s. Kindly rate the service.", order.getParseObject("companyObj")?.takeIf { c -> c.isDataAvailable }?.getString("name")),
                        null
                    )
                }
                view.onOrderSaved(order)
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    // day is the new service day (kept at midnight) and hour its start hour.
    fun rescheduleOrder(order: ParseObject, day: Date, hour: Int) {
        // For example, moving an order to hour 14 sets serviceTime 14 and serviceTimeMin 0, so a
        // 9:30 start becomes 14:00.
        order.put("dayDate", day)
        order.put("serviceTime", hour)
        order.put("serviceTimeMin", 0)
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                // The time text is built in English from the new day and hour, and both the log
                // note and the push use it.
                val time = DorvetiaUtils.dateFormat().format(day) + " " + DorvetiaUtils.formatHour(hour, "en")
                DorvetiaUtils.addOrderNote(order, String.format("Order rescheduled by the company to %s", time))
                order.getParseUser("userObj")?.let {
                    DorvetiaUtils.sendPush(it, String.format("Your order has been rescheduled to %s", time), null)
                }
                view.onOrderSaved(order)
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
