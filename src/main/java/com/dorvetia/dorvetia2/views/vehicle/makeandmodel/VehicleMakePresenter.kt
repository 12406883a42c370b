/*
 * Runs two independent background queries and reports through showMakes, showModels or showError.
 * Each query turns its Parse rows into plain VehicleMake or VehicleModel values holding one
 * string. loadModels links a model to its make only by an exact match on the make's name.
 */
package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

import com.dorvetia.dorvetia2.models.VehicleMake
import com.dorvetia.dorvetia2.models.VehicleModel
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The vehicle makes, and the models of a make, in alphabetical order. They are kept on the server
 * as "VehicleMake" objects (make) and "VehicleModel" objects (make and model).
 */
class VehicleMakePresenter(private val view: VehicleMakeView) {

    fun loadMakes() {
        val query = ParseQuery.getQuery<ParseObject>("VehicleMake")
        query.orderByAscending("make")
        // Raises the row cap to 1000, so only rows past the 1000th are left out of the list.
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showMakes(objects.orEmpty().map { VehicleMake(it.getString("make")) })
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    fun loadModels(make: VehicleMake) {
        val query = ParseQuery.getQuery<ParseObject>("VehicleModel")
        // The match is on the name string, so a model whose make differs in case or spacing is not
        // found.
        query.whereEqualTo("make", make.make)
        query.orderByAscending("model")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                // Only the model's name is kept; the make it was queried for is not stored in the
                // VehicleModel.
                view.showModels(objects.orEmpty().map { VehicleModel(it.getString("model")) })
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
