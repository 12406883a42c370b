/*
 * Gets the loaded notifications, newest first, or an error text.
 */
package com.dorvetia.dorvetia2.views.notifications

import com.parse.ParseObject

interface NotificationsView {
    fun showNotifications(notificationsList: List<ParseObject>)
    fun showError(msg: String)
}
