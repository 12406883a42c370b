package com.dorvetia.dorvetia2.views.store.details

import com.parse.ParseObject

/**
 * Saves the cart, a StoreOrder of status "new", once an item was added to it.
 */
class StoreDetailPresenter(private val view: StoreDetailView) {

    fun doAddToCart(cart: ParseObject) {
        cart.saveInBackground { e ->
            if (e == null) {
                view.onCartSaved(cart)
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }
}
