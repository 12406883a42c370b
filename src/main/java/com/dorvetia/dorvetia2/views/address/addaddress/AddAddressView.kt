/*
 * Implemented by the address form. AddAddressPresenter calls onAddressSaved after a successful
 * save and showErrorRes for blank required fields.
 */
package com.dorvetia.dorvetia2.views.address.addaddress

import com.parse.ParseObject

/**
 * Results of AddAddressPresenter.
 */
interface AddAddressView {

    fun onAddressSaved(address: ParseObject)

    fun showError(errorMsg: String)

    fun showErrorRes(errorRes: Int)

    fun onDelete()
}
