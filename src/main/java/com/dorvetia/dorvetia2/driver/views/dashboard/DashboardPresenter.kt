package com.dorvetia.dorvetia2.driver.views.dashboard

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser

/**
 * Fetches the signed-in user again from the server, so the dashboards see a role (userType) or
 * company (companyObj) changed since the session began. Built as a property initializer, so the
 * constructor does not touch the view.
 */
class DashboardPresenter(private val view: DashboardView) {

    /**
     * Answers with onUserUpdated, or onError. Nothing is fetched without a signed-in user.
     */
    fun load() {
        val currentUser = ParseUser.getCurrentUser() ?: return
        val query = ParseUser.getQuery()
        // The screens read companyObj's status, so the company comes with the user.
        query.include("companyObj")
        query.getInBackground(currentUser.objectId, GetCallback<ParseUser> { user: ParseUser?, e: ParseException? ->
            if (e == null && user != null) {
                view.onUserUpdated(user)
            } else {
                view.onError(e?.localizedMessage ?: "")
            }
        })
    }

    // The business dashboard's name for load().
    fun refresh() = load()

    // The driver dashboard's name for load(): its orders are listed by the tabs' own fragments.
    fun loadOrders() = load()
}
