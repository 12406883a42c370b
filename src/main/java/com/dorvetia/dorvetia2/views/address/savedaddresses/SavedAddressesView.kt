package com.dorvetia.dorvetia2.views.address.savedaddresses

import com.parse.ParseObject

/**
 * Results of AddressPresenter.
 */
interface SavedAddressesView {

    // The signed-in user's addresses that are not deleted, newest first.
    fun showAddresses(addresses: ArrayList<ParseObject>)

    fun hideProgress()

    fun showError(msg: String)
}
