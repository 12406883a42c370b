package com.dorvetia.dorvetia2.views.checkout

import com.dorvetia.dorvetia2.models.TimeSlot
import com.parse.ParseObject

/**
 * Results of CheckoutPresenter. Both the checkout and the pay screen use the presenter, and each
 * overrides only the results it asks for, so every member has an empty default.
 */
interface CheckoutView {

    // Capacity of every company in the cart on the booked day.
    fun onTimeSlotsLoaded(timeSlots: ArrayList<TimeSlot>) {}

    fun showMessage(message: String) {}

    fun showMessageRes(messageRes: Int) {}

    // The charity campaign shown at checkout.
    fun onCharityLoaded(charityObject: ParseObject) {}

    // The first of the saved orders, with its company fetched.
    fun onOrderPlaced(order: ParseObject) {}

    // The gateway page to open for the "initiated" transaction.
    fun onPaymentUrlReceived(paymentURL: String, transaction: ParseObject, total: Double) {}

    fun onPromoCodeReceived(promoCode: ParseObject) {}

    // The fetched current user, who holds the wallet credit in credit<CURRENCY>.
    fun onCreditLoaded(parseObject: ParseObject) {}

    // A redeemed promo code added amount to the wallet.
    fun onCreditAdded(amount: Double) {}

    // Overridden by the pay screen; the presenter reports no amount change of its own.
    fun onAmountChanged(amount: Double) {}
}
