package com.dorvetia.dorvetia2.views.notifications

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The messages the app sent the signed-in user: the backend's sendPush keeps each one as a
 * Notification (userObj, messageEn, messageAr). Newest first.
 */
class NotificationsPresenter(private val view: NotificationsView) {

    fun getNotifications() {
        val query = ParseQuery.getQuery<ParseObject>("Notification")
        query.whereEqualTo("userObj", ParseUser.getCurrentUser())
        query.orderByDescending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showNotifications(objects.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
