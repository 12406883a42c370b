package com.dorvetia.dorvetia2.views.dashboard.selectvehicletype

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The signed-in user's saved vehicles, newest first. A deleted vehicle stays on the server with
 * isDeleted set, and is left out.
 */
class SelectVehiclePresenter(private val view: SelectVehicleTypeView) {

    companion object {
        // A user's vehicle: userObj, vehicleType, make, model, year, colorObj, photo and isDeleted.
        const val VEHICLE_CLASS = "Vehicle"
    }

    fun loadVehicles() {
        val query = ParseQuery.getQuery<ParseObject>(VEHICLE_CLASS)
        query.whereEqualTo("userObj", ParseUser.getCurrentUser())
        query.whereNotEqualTo("isDeleted", true)
        query.orderByDescending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { vehicles: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showVehicles(vehicles.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
