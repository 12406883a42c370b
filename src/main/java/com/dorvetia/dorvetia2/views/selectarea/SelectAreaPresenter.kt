package com.dorvetia.dorvetia2.views.selectarea

import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The service areas of the selected country, grouped by city: City rows (country, cityNameEn,
 * cityNameAr) and Area rows (cityObj, areaNameEn, areaNameAr, location, polygon). Also the signed-in
 * user's saved addresses, which the list shows first.
 */
class SelectAreaPresenter(private val view: SelectAreaView) {

    private var addressesPending = false
    private var showWhenAddressesArrive: (() -> Unit)? = null

    fun loadSavedAddresses() {
        addressesPending = true
        val query = ParseQuery.getQuery<ParseObject>("Address")
        query.whereEqualTo("userObj", ParseUser.getCurrentUser())
        query.include("areaObj")
        query.orderByDescending("createdAt")
        query.findInBackground { addresses, e ->
            if (e != null) view.showError(e.message.orEmpty())
            view.setSavedAddresses(addresses.orEmpty().filter { !it.getBoolean("isDeleted") && it.getParseObject("areaObj") != null })
            addressesPending = false
            showWhenAddressesArrive?.invoke()
            showWhenAddressesArrive = null
        }
    }

    fun loadAreas() {
        val cities = ParseQuery.getQuery<ParseObject>("City")
        cities.whereEqualTo("country", AppConfig.countryCode())
        cities.orderByAscending("cityNameEn")
        cities.findInBackground { cityList, e ->
            if (e != null) {
                view.showError(e.message.orEmpty())
                return@findInBackground
            }
            val areas = ParseQuery.getQuery<ParseObject>("Area")
            areas.whereContainedIn("cityObj", cityList)
            areas.orderByAscending("areaNameEn")
            areas.setLimit(1000)
            areas.findInBackground { areaList, error ->
                if (error != null) {
                    view.showError(error.message.orEmpty())
                    return@findInBackground
                }
                val show = {
                    view.setCities(cityList)
                    view.showAreas(areaList)
                }
                // The list is built once, with the saved addresses when they were asked for.
                if (addressesPending) showWhenAddressesArrive = show else show()
            }
        }
    }

    // The address's area becomes the selected area, so its fields must be at hand.
    fun selectAddress(address: ParseObject) {
        address.getParseObject("areaObj")?.fetchIfNeeded<ParseObject>()
    }
}
