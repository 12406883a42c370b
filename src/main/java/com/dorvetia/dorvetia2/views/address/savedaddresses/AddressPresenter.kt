package com.dorvetia.dorvetia2.views.address.savedaddresses

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The signed-in user's Address rows, as AddAddressPresenter saves them. A deleted address is only
 * flagged isDeleted and left out here.
 */
class AddressPresenter(private val view: SavedAddressesView) {

    fun loadAddresses() {
        val query = ParseQuery.getQuery<ParseObject>("Address")
        query.whereEqualTo("userObj", ParseUser.getCurrentUser())
        query.include("areaObj")
        query.orderByDescending("createdAt")
        query.findInBackground { addresses, e ->
            if (e == null) {
                // Filtered here: an Address class that never had isDeleted cannot be queried for it.
                view.showAddresses(ArrayList(addresses.filter { !it.getBoolean("isDeleted") }))
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    // Saves the address, then shows the list again.
    fun updateAddress(address: ParseObject) {
        address.saveInBackground { e ->
            if (e == null) {
                loadAddresses()
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }
}
