/*
 * Callbacks for the result of a query for cities.
 */
package com.dorvetia.dorvetia2.business.views.cities

import com.parse.ParseObject

interface CitiesView {
    fun showCities(citiesList: List<ParseObject>)
    fun showError(msg: String)
}
