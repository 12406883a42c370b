/*
 * Checks and saves one Address row for the signed-in user. Each of the three public save methods
 * checks its own required fields. If one is blank, it reports showErrorRes and returns before any
 * write. Otherwise it takes the passed address or a new object and puts its type-specific fields.
 * It then hands off to save, which puts the shared fields and saves in the background, ending in
 * onAddressSaved or showError.
 */
package com.dorvetia.dorvetia2.views.address.addaddress

import com.dorvetia.dorvetia2.R
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Saves the signed-in user's Address rows. The given address is updated; without one a new row is
 * made. An office's number is kept in apartmentNumber, where the screen reads it back.
 */
class AddAddressPresenter(private val view: AddAddressView) {

    companion object {
        private const val ADDRESS_CLASS = "Address"
    }

    fun saveHouseAddress(block: String, street: String, jadda: String, houseNumber: String,
                         extraDirections: String, addressName: String, latitude: Double, longitude: Double,
                         address: ParseObject?, area: ParseObject) {
        // Only street and house number are required; a blank or whitespace-only block, jadda,
        // directions or name is saved as given.
        if (street.isBlank() || houseNumber.isBlank()) {
            view.showErrorRes(R.string.all_fileds_are_mandatory)
            return
        }
        // A passed object makes this an update of that row. Only the house fields are put, so
        // building, floor or apartment values already on a reused row stay as they were.
        val house = address ?: ParseObject(ADDRESS_CLASS)
        house.put("houseNumber", houseNumber)
        save(house, block, street, jadda, extraDirections, addressName, latitude, longitude, area)
    }

    fun saveApartmentAddress(block: String, street: String, jadda: String, buildingNumber: String,
                             floorNumber: String, apartmentNumber: String, extraDirections: String,
                             addressName: String, latitude: Double, longitude: Double,
                             address: ParseObject?, area: ParseObject) {
        if (street.isBlank() || buildingNumber.isBlank() || apartmentNumber.isBlank()) {
            view.showErrorRes(R.string.all_fileds_are_mandatory)
            return
        }
        val apartment = address ?: ParseObject(ADDRESS_CLASS)
        apartment.put("buildingNumber", buildingNumber)
        // The floor is not checked and may be saved blank.
        apartment.put("floorNumber", floorNumber)
        apartment.put("apartmentNumber", apartmentNumber)
        save(apartment, block, street, jadda, extraDirections, addressName, latitude, longitude, area)
    }

    fun saveOfficeAddress(block: String, street: String, jadda: String, buildingNumber: String,
                          floorNumber: String, officeNumber: String, extraDirections: String,
                          addressName: String, latitude: Double, longitude: Double,
                          address: ParseObject?, area: ParseObject) {
        if (street.isBlank() || buildingNumber.isBlank() || officeNumber.isBlank()) {
            view.showErrorRes(R.string.all_fileds_are_mandatory)
            return
        }
        val office = address ?: ParseObject(ADDRESS_CLASS)
        office.put("buildingNumber", buildingNumber)
        office.put("floorNumber", floorNumber)
        office.put("apartmentNumber", officeNumber)
        save(office, block, street, jadda, extraDirections, addressName, latitude, longitude, area)
    }

    /**
     * A location of 0.0, 0.0 means none was picked, and no location is stored then.
     */
    private fun save(address: ParseObject, block: String, street: String, jadda: String,
                     extraDirections: String, addressName: String, latitude: Double, longitude: Double,
                     area: ParseObject) {
        // The owner is set on every save, so an edited address is tied to whoever is signed in at
        // that moment.
        address.put("userObj", ParseUser.getCurrentUser())
        address.put("areaObj", area)
        address.put("block", block)
        address.put("street", street)
        address.put("jadda", jadda)
        address.put("extraDirections", extraDirections)
        address.put("addressName", addressName)
        // Either coordinate being nonzero counts as picked, so 0.0, 47.9 is stored. When both are
        // zero, a location already on a reused row is kept, not removed.
        if (latitude != 0.0 || longitude != 0.0) {
            address.put("location", ParseGeoPoint(latitude, longitude))
        }
        address.saveInBackground { e ->
            if (e == null) {
                view.onAddressSaved(address)
            } else {
                // A failure with no message reaches the view as an empty string.
                view.showError(e.message.orEmpty())
            }
        }
    }
}
