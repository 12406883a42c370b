/*
 * Fetches the color objects for the view and saves the finished vehicle, owned by the current
 * user. Both calls run in the background and keep no state between them. Success goes to
 * showColors or returnVehicle, and any failure goes to showError with the exception's message, or
 * an empty string when it has none.
 */
package com.dorvetia.dorvetia2.views.vehicle.color

import android.graphics.Bitmap
import com.dorvetia.dorvetia2.views.dashboard.selectvehicletype.SelectVehiclePresenter
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.io.ByteArrayOutputStream

/**
 * The colors a vehicle can have ("VehicleColor": titleEn, titleAr and colorCode, e.g. "#FFFFFF"),
 * and the saving of the new vehicle with its photo.
 */
class VehicleColorPresenter(private val view: VehicleColorView) {

    fun fetchColors() {
        val query = ParseQuery.getQuery<ParseObject>("VehicleColor")
        // Colors appear in the order they were created on the server. No limit is set here, unlike
        // the make and model queries.
        query.orderByAscending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { colors: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                // A null result with no error becomes an empty list, so the view always gets a
                // list.
                view.showColors(colors.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * Saves the user's vehicle; the photo, when there is one, as a JPEG file.
     */
    fun saveVehicle(vehicleType: String?, make: String, model: String, year: Int, color: ParseObject, image: Bitmap?) {
        val vehicle = ParseObject(SelectVehiclePresenter.VEHICLE_CLASS)
        vehicle.put("userObj", ParseUser.getCurrentUser())
        // A null vehicle type is stored as an empty string rather than left unset.
        vehicle.put("vehicleType", vehicleType.orEmpty())
        vehicle.put("make", make)
        vehicle.put("model", model)
        vehicle.put("year", year)
        vehicle.put("colorObj", color)
        // Without a bitmap the photo field is not set at all.
        if (image != null) {
            val bytes = ByteArrayOutputStream()
            // The whole JPEG, at quality 90 of 100, is held in memory before it becomes a file.
            image.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            vehicle.put("photo", ParseFile("vehicle.jpg", bytes.toByteArray()))
        }
        vehicle.saveInBackground { e: ParseException? ->
            if (e == null) {
                // The view gets the same object it was given, now saved, with its objectId.
                view.returnVehicle(vehicle)
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        }
    }
}
