package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

/**
 * What every screen of the add-vehicle chain shows from its presenter.
 */
interface MakeAndModelView {
    fun showError(msg: String)
}
