package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

import com.dorvetia.dorvetia2.models.VehicleMake
import com.dorvetia.dorvetia2.models.VehicleModel

/**
 * The make and model screen; errors come through MakeAndModelView.showError.
 */
interface VehicleMakeView : MakeAndModelView {

    fun showMakes(makeList: List<VehicleMake>)

    fun showModels(modelList: List<VehicleModel>)

    // A tapped row: a VehicleMake or a VehicleModel.
    fun onItemClick(item: Any)
}
