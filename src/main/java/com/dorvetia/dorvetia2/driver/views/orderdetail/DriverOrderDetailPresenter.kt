/*
 * Each method starts one background Parse call and answers through one view callback on success,
 * or through onMessage with the error's text, which is empty when the error has no message. No
 * state is kept between calls, so they can run in any order. saveOrder answers onOrderRefreshed
 * without handing back an order, while refreshOrder rereads it and answers onOrderLoaded.
 */
package com.dorvetia.dorvetia2.driver.views.orderdetail

import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

/**
 * The driver's side of one assigned order: its customer, its fresh state, its saved trip steps and
 * the ready-made notifications (class NotificationTemplate: titleEn, titleAr, messageEn, messageAr).
 */
class DriverOrderDetailPresenter(private val view: DriverOrderDetailView) {

    fun attachUser(user: ParseUser) {
        // fetchIfNeeded skips the server when the user's fields are already loaded.
        user.fetchIfNeededInBackground(GetCallback<ParseUser> { fetched: ParseUser?, e: ParseException? ->
            if (e == null && fetched != null) {
                view.showClientInfo(fetched)
            } else {
                view.onMessage(e?.localizedMessage ?: "")
            }
        })
    }

    fun saveOrder(order: ParseObject) {
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onOrderRefreshed()
            } else {
                view.onMessage(e.localizedMessage ?: "")
            }
        })
    }

    // The screen and the map read these pointers without fetching them.
    fun refreshOrder(order: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.include("userObj")
        query.include("companyObj")
        query.include("addressObj.areaObj")
        query.include("charityCampaignObj")
        // Only the given order's objectId is used, and the view gets the object that the query
        // returns.
        query.getInBackground(order.objectId, GetCallback<ParseObject> { fresh: ParseObject?, e: ParseException? ->
            if (e == null && fresh != null) {
                view.onOrderLoaded(fresh)
            } else {
                view.onMessage(e?.localizedMessage ?: "")
            }
        })
    }

    fun closeOrder() {
        // The query has no constraints, so every NotificationTemplate is listed, up to Parse's
        // default result limit.
        ParseQuery.getQuery<ParseObject>("NotificationTemplate").findInBackground(FindCallback<ParseObject> { templates: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showNotifications(templates.orEmpty())
            } else {
                view.onMessage(e.localizedMessage ?: "")
            }
        })
    }
}
