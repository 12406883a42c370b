package com.dorvetia.dorvetia2.views.store.cart

import com.parse.ParseObject

/**
 * What a row of the cart asks of the cart screen. position is the row's line in the cart's items.
 */
interface CartCallback {

    fun removeCartItem(position: Int)

    fun updateCartItemQuantity(position: Int, quantity: Int)

    // storeItem is the row's store item (StoreItem), opened on the item screen.
    fun openStoreDetail(storeItem: ParseObject?)
}
