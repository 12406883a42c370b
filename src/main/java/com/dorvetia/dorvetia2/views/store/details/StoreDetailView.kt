package com.dorvetia.dorvetia2.views.store.details

import com.parse.ParseObject

/**
 * Results of StoreDetailPresenter.
 */
interface StoreDetailView {

    fun showError(msg: String)

    // The cart (StoreOrder) was saved with the item added.
    fun onCartSaved(cart: ParseObject)
}
