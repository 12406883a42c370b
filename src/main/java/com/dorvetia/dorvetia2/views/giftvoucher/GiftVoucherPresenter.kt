package com.dorvetia.dorvetia2.views.giftvoucher

import android.net.Uri
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Locale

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
        transaction.put("transactionCurrency", AppConfig.settings.currency)
        transaction.put("status", "initiated")
        transaction.put("transactionAmount", promoCode.getDouble("amount"))
        transaction.put("orderId", promoCode.objectId)
        transaction.saveInBackground { e ->
            if (e == null) {
                view.startKnetPayment(gatewayUrl(transaction), transaction)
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

    // The payment page of the billing service, for the transaction's amount.
    private fun gatewayUrl(transaction: ParseObject): String {
        return Uri.parse(DorvetiaApplication.instance.getString(R.string.payment_gateway_url)).buildUpon()
            .appendQueryParameter("amount", String.format(Locale.ENGLISH, "%.3f", transaction.getDouble("transactionAmount")))
            .appendQueryParameter("orderId", transaction.objectId)
            .build()
            .toString()
    }
}
