package com.dorvetia.dorvetia2.views.giftvoucher

import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * A gift voucher is a PromoCode of type "gift" that the recipient redeems as wallet credit. It is
 * saved disabled, paid on the gateway page through a Transactions row, and enabled once paid.
 */
class GiftVoucherPresenter(private val view: GiftVoucherView) {

    companion object {
        // Letters and digits that cannot be mistaken for one another.
        private const val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }

    fun createPromoCode(promocode: ParseObject) {
        promocode.put("code", "GIFT" + (1..6).map { CODE_CHARACTERS.random() }.joinToString(""))
        promocode.saveInBackground { e ->
            if (e == null) {
                view.onPromoCodeCreated(promocode)
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    fun startPayment(promoCode: ParseObject) {
        val transaction = ParseObject("Transactions")
        transaction.put("paymentMethod", "knet")
        transaction.put("orderType", "gift")
        transaction.put("userObj", ParseUser.getCurrentUser())
        transaction.put("transactionCurrency", AppConfig.currency())
        transaction.put("status", "initiated")
        transaction.put("transactionAmount", promoCode.getDouble("amount"))
        transaction.put("orderId", promoCode.objectId)
        transaction.saveInBackground { e ->
            if (e == null) {
                view.startKnetPayment(DorvetiaUtils.gatewayUrl(transaction.getDouble("transactionAmount"), transaction.objectId), transaction)
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    fun confirmPayment(promocode: ParseObject, transaction: ParseObject) {
        promocode.put("isEnabled", true)
        transaction.put("status", "success")
        ParseObject.saveAllInBackground(listOf(promocode, transaction)) { e ->
            if (e == null) {
                view.showVoucherDialog(promocode)
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }
}
