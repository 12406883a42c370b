package com.dorvetia.dorvetia2.views.myorders.detail.pay

import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Pays an order that is already placed: on the gateway page, from the wallet, or from the wallet
 * and the page for the rest. Each payment is a Transactions row that starts "initiated" and ends
 * "success" (or "failed", set by the screen).
 */
class PaymentController(private val view: PayView) {

    companion object {
        private const val TRANSACTION_CLASS = "Transactions"

        // Order type codes the screen passes: 1 is a service order.
        private const val ORDER_TYPE_SERVICES = 1
    }

    private fun orderType(type: Int): String = if (type == ORDER_TYPE_SERVICES) "services" else type.toString()

    /**
     * Saves the transaction for total and hands over its gateway page.
     */
    fun requestPayment(order: ParseObject, total: Double, paymentType: String, isCredit: Boolean, type: Int) {
        val transaction = ParseObject(TRANSACTION_CLASS)
        transaction.put("paymentMethod", paymentType)
        transaction.put("orderType", orderType(type))
        transaction.put("userObj", ParseUser.getCurrentUser())
        transaction.put("transactionCurrency", AppConfig.currency())
        transaction.put("status", "initiated")
        transaction.put("transactionAmount", total)
        transaction.put("orderId", order.objectId)
        openGateway(transaction, paymentType, isCredit)
    }

    /**
     * The wallet pays the whole total when it holds enough. Otherwise the transaction is charged
     * for the rest on the gateway page, and the screen empties the wallet once that succeeds.
     */
    fun payWithCredit(order: ParseObject, total: Double, type: Int, transaction: ParseObject) {
        transaction.put("orderType", orderType(type))
        ParseUser.getCurrentUser().fetchInBackground<ParseUser> { user, e ->
            if (e != null || user == null) {
                view.showError(e?.message.orEmpty())
                return@fetchInBackground
            }
            val credit = user.getDouble(AppConfig.creditKey())
            if (credit >= total) {
                user.increment(AppConfig.creditKey(), -total)
                user.saveInBackground { error ->
                    if (error == null) {
                        confirmPayment(order, "cc", null, total, transaction)
                    } else {
                        view.showError(error.message.orEmpty())
                    }
                }
            } else {
                transaction.put("transactionAmount", total - credit)
                openGateway(transaction, "knet", true)
            }
        }
    }

    /**
     * Marks the order paid by paymentMethod with the gateway's payment id, and the transaction
     * successful.
     */
    fun confirmPayment(order: ParseObject, paymentMethod: String, paymentId: String?, total: Double, transaction: ParseObject) {
        order.put("isPaid", true)
        order.put("paymentMethod", paymentMethod)
        if (paymentId != null) {
            order.put("transactionId", paymentId)
        }
        transaction.put("status", "success")
        transaction.put("orderId", order.objectId)
        ParseObject.saveAllInBackground(listOf(order, transaction)) { e ->
            if (e == null) {
                view.finishWithOrder(order)
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    /**
     * Sets the wallet credit of the selected currency to amount.
     */
    fun updateCredit(amount: Double, order: ParseObject) {
        val user = ParseUser.getCurrentUser()
        user.put(AppConfig.creditKey(), amount)
        user.saveInBackground()
    }

    private fun openGateway(transaction: ParseObject, paymentType: String, isCredit: Boolean) {
        transaction.saveInBackground { e ->
            if (e == null) {
                DorvetiaUtils.gatewayUrl(transaction.getDouble("transactionAmount"), transaction.objectId) { view.openKnet(it, paymentType, isCredit, transaction) }
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }
}
