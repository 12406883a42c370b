package com.dorvetia.dorvetia2.driver.views.dashboard

import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Callbacks of DashboardPresenter. The driver, business and customer home screens all implement
 * it and each overrides only what it uses, so every member has an empty default.
 *
 * onOrdersLoaded is given its body here only: HomeActivity calls super.onOrdersLoaded, so no other
 * interface of the home screen may give it one too.
 */
interface DashboardView {

    // The current user as the server has it now, with companyObj included.
    fun onUserUpdated(user: ParseUser) {}

    fun onOrdersLoaded(orders: List<ParseObject>) {}

    fun onError(msg: String) {}
}
