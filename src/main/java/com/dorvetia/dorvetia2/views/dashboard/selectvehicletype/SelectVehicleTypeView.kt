/*
 * Results of SelectVehiclePresenter: the vehicles that are not deleted, or an error message.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectvehicletype

import com.parse.ParseObject

interface SelectVehicleTypeView {

    // The user's saved vehicles.
    fun showVehicles(vehicleList: List<ParseObject>)

    fun showError(msg: String)
}
