package com.dorvetia.dorvetia2.views.address.savedaddresses

import com.parse.ParseObject

/**
 * Row actions of SavedAddressAdapter.
 */
interface AddressActionListener {

    // A row was picked (only when the list is opened to pick an address).
    fun onAddressSelected(address: ParseObject)

    // A row's address was changed (deleted) and is to be saved.
    fun onAddressUpdated(address: ParseObject)
}
