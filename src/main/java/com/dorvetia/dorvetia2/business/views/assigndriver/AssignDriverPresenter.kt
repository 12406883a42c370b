package com.dorvetia.dorvetia2.business.views.assigndriver

import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.views.home.OrderRequestHandler
import com.parse.FindCallback
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback

/**
 * The company's drivers: users of type "d" whose companyObj is the current company.
 */
class AssignDriverPresenter(private val view: DriverAssignView) {

    fun loadDrivers() {
        val query = ParseUser.getQuery()
        query.whereEqualTo("userType", "d")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.orderByAscending("fullName")
        query.findInBackground(FindCallback<ParseUser> { drivers: List<ParseUser>?, e: ParseException? ->
            if (e == null) {
                view.showDrivers(drivers.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * A pending DriverRequest for the e-mail: the invited user accepts or rejects it on the home
     * screen (OrderRequestHandler).
     */
    fun inviteDriver(email: String) {
        val request = ParseObject(OrderRequestHandler.REQUEST_CLASS)
        request.put("companyObj", AppConfig.currentCompany()!!)
        request.put("email", email)
        request.put("status", OrderRequestHandler.STATUS_PENDING)
        request.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onDriverInvited()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    fun assignDriverToOrder(order: ParseObject, driver: ParseUser) {
        order.put("driverObj", driver)
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onAssignmentFinished()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * The driver's user is another user's row, so the backend's Cloud function removeDriver takes
     * the driver off the company; the list is then loaded again.
     */
    fun removeDriver(driver: ParseUser) {
        ParseCloud.callFunctionInBackground("removeDriver", hashMapOf("driverId" to driver.objectId),
            FunctionCallback<Any> { _, e: ParseException? ->
                if (e == null) {
                    loadDrivers()
                } else {
                    view.showError(e.localizedMessage ?: "")
                }
            })
    }
}
