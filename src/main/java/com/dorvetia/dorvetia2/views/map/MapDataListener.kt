package com.dorvetia.dorvetia2.views.map

import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.JsonElement

/**
 * Results of DirectionsPresenter.
 */
interface MapDataListener {

    // The order's trip document after each change; it holds the driver's "location" list.
    fun onLocationUpdate(ds: DocumentSnapshot)

    // The Distance Matrix answer for one origin and one destination.
    fun onDistanceMatrixResult(jsonObject: JsonElement)

    fun onMessage(msg: String)
}
