package com.dorvetia.dorvetia2.business.views.cities

import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class CitiesPresenter(private val view: CitiesView) {

    // The cities of the selected country (the dashboard sets it to the company's), by English name.
    fun loadCities() {
        val query = ParseQuery.getQuery<ParseObject>("City")
        query.whereEqualTo("country", AppConfig.countryCode())
        query.orderByAscending("cityNameEn")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showCities(objects.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
