package com.dorvetia.dorvetia2.views.vehicle.color

import com.dorvetia.dorvetia2.views.vehicle.makeandmodel.MakeAndModelView
import com.parse.ParseObject

/**
 * The color step of adding a vehicle; errors come through MakeAndModelView.showError.
 */
interface VehicleColorView : MakeAndModelView {

    fun showColors(colorList: List<ParseObject>)

    // The color tapped in the grid.
    fun onColorSelected(item: Any)

    // The vehicle as saved.
    fun returnVehicle(vehicle: ParseObject)
}
