package com.dorvetia.dorvetia2.views.store.cart

import com.parse.ParseObject

/**
 * Results of StoreCartPresenter.
 */
interface StoreCartView {

    // The cart was placed; storeOrderItems are its saved StoreOrderItem rows.
    fun onOrderPlaced(cart: ParseObject, storeOrderItems: List<ParseObject>)

    fun showMessage(msg: String)

    fun showMessageResId(msg: Int)

    // The gateway page to open for the "initiated" transaction.
    fun openPaymentGateway(paymentURL: String, transaction: ParseObject, total: Double)

    fun onPromoCodeReceived(promoCode: ParseObject)

    // The fetched current user, who holds the wallet credit in credit<CURRENCY>.
    fun onCreditLoaded(parseObject: ParseObject)

    // A redeemed promo code added amount to the wallet.
    fun onCreditAdded(amount: Double)
}
