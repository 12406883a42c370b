/*
 * Loads a city's areas and saves the company after the area tabs have changed it. Each result or
 * error message is reported through AreasView.
 */
package com.dorvetia.dorvetia2.business.views.areas

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback

class AreasPresenter(private val view: AreasView) {

    // The city's areas by English name, as an ArrayList.
    fun loadAreas(city: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>("Area")
        query.whereEqualTo("cityObj", city)
        query.orderByAscending("areaNameEn")
        // At most 1000 areas come back, the first ones by English name; without this line the
        // server's default limit applies.
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showAreas(ArrayList(objects.orEmpty()))
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }

    // Saves the company with its chargesAreas and blockedAreas.
    fun saveAreas(obj: ParseObject) {
        obj.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onCompanySaved(obj)
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }
}
