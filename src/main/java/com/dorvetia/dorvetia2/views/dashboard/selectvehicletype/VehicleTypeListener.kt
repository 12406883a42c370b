package com.dorvetia.dorvetia2.views.dashboard.selectvehicletype

import com.parse.ParseObject

/**
 * The taps of VehicleTypeAdapter's rows.
 */
interface VehicleTypeListener {

    fun onVehicleSelected(vehicle: ParseObject)

    // A type on its own, without a saved vehicle.
    fun onVehicleTypeChosen(vehicleType: String)

    fun confirmDeleteVehicle(vehicle: ParseObject)

    // Add a vehicle: its type, make, model, year and color.
    fun openVehicleTypePicker()
}
