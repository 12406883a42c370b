/*
 * Receives the city a user tapped in CitiesAdapter.
 */
package com.dorvetia.dorvetia2.business.views.cities

import com.parse.ParseObject

interface CityListener {
    fun openAreas(cityObject: ParseObject)
}
