/*
 * Runs the checkout steps of the store cart against Parse: reading the user's wallet, looking up
 * and redeeming promo codes, starting a gateway payment, and saving the placed order. Online
 * payment is split in two: startPayment saves a transaction and sends its gateway URL to the view,
 * and placing the order is a separate call. Every outcome reaches the screen through a
 * StoreCartView callback from the SDK's completion handler.
 */
package com.dorvetia.dorvetia2.views.store.cart

import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Date

/**
 * Wallet credit, promo codes, payment and placing of the store cart (a StoreOrder). A placed
 * order gets one StoreOrderItem per cart line, pointing at the order (storeOrderObj) and at the
 * store item (storeItemObj). An online payment first saves an "initiated" transaction, whose
 * objectId is the order id the payment page receives.
 */
class StoreCartPresenter(private val view: StoreCartView) {

    companion object {
        const val ORDER_ITEM_CLASS = "StoreOrderItem"
        private const val TRANSACTION_CLASS = "Transactions"
        /**
         * One day in milliseconds (86,400,000); as a Long it makes days * DAY a Long product, so
         * it cannot overflow Int.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
    }

    fun refresh() {
        // A failed fetch is dropped silently; the view only hears of a successful one.
        ParseUser.getCurrentUser().fetchInBackground<ParseUser> { user, e ->
            if (e == null && user != null) {
                view.onCreditLoaded(user)
            }
        }
    }

    fun applyPromo(code: String) {
        // A null promo means no usable code was found, which is shown as not valid.
        DorvetiaUtils.findPromoCode(code) { promo ->
            if (promo != null) {
                view.onPromoCodeReceived(promo)
            } else {
                view.showMessageResId(R.string.promo_code_not_valid)
            }
        }
    }

    fun redeemPromo(promo: ParseObject) {
        DorvetiaUtils.redeemPromoCode(promo) { e ->
            if (e == null) {
                // The view is told the promo's amount; this method does not itself write the
                // user's credit field.
                view.onCreditAdded(promo.getDouble("amount"))
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    /**
     * paymentMethod "cod" is cash; transactionId is the gateway's payment id of a paid order.
     */
    fun placeOrder(cart: ParseObject, items: ArrayList<ParseObject>, paymentMethod: String, transactionType: String, transactionId: String?) {
        // A paid or cash order takes nothing from the wallet, so creditUsed is null.
        saveOrder(cart, paymentMethod, transactionType, transactionId, null)
    }

    /**
     * The whole total is taken from the wallet.
     */
    fun placeCreditOrder(cart: ParseObject, items: ArrayList<ParseObject>, total: Double) {
        // Method and type are both "credit", so isPaid becomes true, and the total is subtracted
        // from the wallet in the same save as the order.
        saveOrder(cart, "credit", "credit", null, total)
    }

    /**
     * The named gateways differ only in the method string taken from AppConfig; payWithGateway
     * takes that string directly.
     */
    fun payWithOnlineGateway(amount: Double, cart: ParseObject) = startPayment(amount, AppConfig.gatewayOnline())

    fun payWithPayfort(amount: Double, cart: ParseObject) = startPayment(amount, AppConfig.gatewayPayfort())

    fun payWithFawry(amount: Double, cart: ParseObject) = startPayment(amount, AppConfig.gatewayFawry())

    fun payWithGateway(amount: Double, method: String, cart: ParseObject) = startPayment(amount, method)

    private fun startPayment(amount: Double, method: String) {
        val transaction = ParseObject(TRANSACTION_CLASS)
        transaction.put("paymentMethod", method)
        transaction.put("orderType", "store")
        transaction.put("userObj", ParseUser.getCurrentUser())
        transaction.put("transactionCurrency", AppConfig.currency())
        transaction.put("status", "initiated")
        transaction.put("transactionAmount", amount)
        // The transaction is saved first because its objectId exists only after the save and is
        // built into the gateway URL.
        transaction.saveInBackground { e ->
            if (e == null) {
                view.openPaymentGateway(DorvetiaUtils.gatewayUrl(amount, transaction.objectId), transaction, amount)
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    /**
     * The order is due within the country's estimated delivery days (dayDate), at the selected
     * address. creditUsed, when given, is taken from the wallet.
     */
    private fun saveOrder(cart: ParseObject, paymentMethod: String, paymentType: String, transactionId: String?, creditUsed: Double?) {
        val now = DorvetiaUtils.getCurrentDate()
        // Delivery days are stored per country under "estimatedDelivery" plus the capitalised
        // country code, e.g. "xy" gives "estimatedDeliveryXy"; a missing value means 0 days, so
        // dayDate equals placedAt.
        val days = AppPreferences(DorvetiaApplication.instance).getInt("estimatedDelivery" + AppConfig.countryCode().capitalize(), 0)
        cart.put("status", "confirmed")
        cart.put("paymentMethod", paymentMethod)
        cart.put("paymentType", paymentType)
        // Every method other than "cod" counts as paid, credit included.
        cart.put("isPaid", paymentMethod != "cod")
        transactionId?.let { cart.put("transactionId", it) }
        cart.put("placedAt", now)
        // Example: 3 days gives placedAt plus 259,200,000 ms.
        cart.put("dayDate", Date(now.time + days * DAY))
        AppConfig.getAddress()?.let { cart.put("addressObj", it) }

        val user = ParseUser.getCurrentUser()
        val orderItems = ArrayList<ParseObject>()
        // items lines: storeItemId###titleEn###titleAr###thumbnail###quantity###price###discount
        for (line in cart.getList<String>("items").orEmpty()) {
            val fields = line.split("###")
            val orderItem = ParseObject(ORDER_ITEM_CLASS)
            orderItem.put("storeOrderObj", cart)
            // createWithoutData makes a pointer from the id alone; no fetch is done.
            orderItem.put("storeItemObj", ParseObject.createWithoutData("StoreItem", fields[0]))
            orderItem.put("userObj", user)
            orderItem.put("quantity", fields[4].toInt())
            orderItem.put("price", fields[5].toDouble())
            orderItem.put("discount", fields[6].toDouble())
            orderItems.add(orderItem)
        }
        // Order items, the cart and, for credit orders, the user are sent in one
        // saveAllInBackground call, and the view hears of success only when that call reports no
        // error.
        val toSave = ArrayList<ParseObject>(orderItems)
        toSave.add(cart)
        if (creditUsed != null) {
            // increment with a negative amount subtracts on the server, e.g. credit 50 and a total
            // of 20 leave 30.
            user.increment(AppConfig.creditKey(), -creditUsed)
            toSave.add(user)
        }
        ParseObject.saveAllInBackground(toSave) { e ->
            if (e == null) {
                view.onOrderPlaced(cart, orderItems)
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }
}
