package com.dorvetia.dorvetia2.views.checkout

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * Loads what the checkout shows (capacity, charity, wallet credit, promo codes) and places the
 * cart's orders: at once for cash and credit, or after the payment page for online payments. The
 * orders are saved only when they are placed; an online payment first saves an "initiated"
 * transaction, whose objectId is the order id the payment page receives.
 */
class CheckoutPresenter(private val view: CheckoutView) {

    companion object {
        private const val ORDER_CLASS = "Order"
        private const val TRANSACTION_CLASS = "Transactions"
        private const val CHARITY_CLASS = "CharityCampaign"

        // The checkout reads capacity up to the slot hour plus the offer's slots, which can pass
        // midnight. Hours past the day have no capacity.
        private const val CAPACITY_HOURS = 48
    }

    private var transaction: ParseObject? = null

    fun loadUserCredit() {
        ParseUser.getCurrentUser().fetchInBackground<ParseUser> { user, e ->
            if (e == null && user != null) {
                view.onCreditLoaded(user)
            }
        }
    }

    fun loadCharity() {
        val query = ParseQuery.getQuery<ParseObject>(CHARITY_CLASS)
        query.orderByDescending("createdAt")
        query.getFirstInBackground { charity, e ->
            if (e == null && charity != null) {
                view.onCharityLoaded(charity)
            }
        }
    }

    /**
     * date is the booked day ("2020-09-01"). The capacities of the cart's companies on that day
     * are read from the records the businesses keep (TimeSlotStore); a company without a record
     * for the day is left out.
     */
    fun loadTimeSlots(date: String, cart: ArrayList<ParseObject>) {
        val day = DorvetiaUtils.serverDateFormat().parse(date)!!
        val query = ParseQuery.getQuery<ParseObject>(TimeSlotStore.CLASS_NAME)
        query.whereContainedIn("companyObj", cart.mapNotNull { it.getParseObject("companyObj")?.objectId })
        query.whereGreaterThanOrEqualTo("dayDate", TimeSlotStore.dayStart(day))
        query.whereLessThan("dayDate", TimeSlotStore.dayAfter(day))
        query.findInBackground { records, e ->
            if (e != null) {
                view.showMessage(e.message.orEmpty())
                return@findInBackground
            }
            val timeSlots = ArrayList<TimeSlot>()
            for (record in records.orEmpty()) {
                val timeSlot = TimeSlotStore.toTimeSlot(record)
                while (timeSlot.capacity.size < CAPACITY_HOURS) timeSlot.capacity.add(0)
                timeSlots.add(timeSlot)
            }
            view.onTimeSlotsLoaded(timeSlots)
        }
    }

    fun applyPromoCode(code: String) {
        DorvetiaUtils.findPromoCode(code) { promo ->
            if (promo != null) {
                view.onPromoCodeReceived(promo)
            } else {
                view.showMessageRes(R.string.promo_code_not_valid)
            }
        }
    }

    fun redeemPromoCode(promo: ParseObject) {
        DorvetiaUtils.redeemPromoCode(promo) { e ->
            if (e == null) {
                view.onCreditAdded(promo.getDouble("amount"))
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    /**
     * Cash (transactionType "cod") or a payment already made on the gateway page (transactionId
     * is its payment id). creditUsed, when given, is taken from the wallet.
     */
    fun placeOrder(paymentType: String, transactionType: String, transactionId: String,
                   orders: ArrayList<ParseObject>, total: Double, creditUsed: Double?) {
        saveOrders(paymentType, transactionType, transactionId, orders, ArrayList(CheckoutActivity.offerList), creditUsed, null)
    }

    /**
     * The whole total is paid from the wallet, recorded as a successful transaction of
     * paymentMethod.
     */
    fun payWithCredit(paymentType: String, transactionType: String, paymentMethod: String,
                      orders: ArrayList<ParseObject>, total: Double) {
        // The checkout empties its lists once this returns; its offers are parallel to orders now.
        val offers = ArrayList(CheckoutActivity.offerList)
        val creditTransaction = newTransaction(paymentMethod, total, "success")
        creditTransaction.saveInBackground { e ->
            if (e == null) {
                saveOrders(paymentType, transactionType, creditTransaction.objectId, orders, offers, total, creditTransaction)
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    fun startOnlinePayment(amount: Double, type: String, cart: ArrayList<ParseObject>) = startPayment(amount, type)

    fun startPayfortPayment(amount: Double, type: String, cart: ArrayList<ParseObject>) = startPayment(amount, type)

    fun startKnetPayment(amount: Double, type: String, cart: ArrayList<ParseObject>) = startPayment(amount, type)

    fun startOtherPayment(amount: Double, type: String, cart: ArrayList<ParseObject>) = startPayment(amount, type)

    fun onPaymentStarted() {
        DorvetiaUtils.logMessage("Payment page opened for transaction " + transaction?.objectId)
    }

    /**
     * Saves an "initiated" transaction and hands over the gateway page for it. The cart itself is
     * saved only when the page reports success.
     */
    private fun startPayment(amount: Double, type: String) {
        val paymentTransaction = newTransaction(type, amount, "initiated")
        transaction = paymentTransaction
        paymentTransaction.saveInBackground { e ->
            if (e == null) {
                view.onPaymentUrlReceived(DorvetiaUtils.gatewayUrl(amount, paymentTransaction.objectId), paymentTransaction, amount)
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    private fun newTransaction(paymentMethod: String, amount: Double, status: String): ParseObject {
        val newTransaction = ParseObject(TRANSACTION_CLASS)
        newTransaction.put("paymentMethod", paymentMethod)
        newTransaction.put("orderType", "services")
        newTransaction.put("userObj", ParseUser.getCurrentUser())
        newTransaction.put("transactionCurrency", AppConfig.currency())
        newTransaction.put("status", status)
        newTransaction.put("transactionAmount", amount)
        return newTransaction
    }

    private fun saveOrders(paymentType: String, transactionType: String, transactionId: String,
                           orders: ArrayList<ParseObject>, offers: List<ParseObject>, creditUsed: Double?,
                           creditTransaction: ParseObject?) {
        val user = ParseUser.getCurrentUser()
        for ((i, order) in orders.withIndex()) {
            order.put("userObj", user)
            order.put("status", "confirmed")
            // A business's free order is for the phone customer typed on its dashboard.
            AppConfig.freeOrderPhoneNumber()?.let { order.put("mobileNumber", it) }
            // A cart item built for a reorder has no booked day and hour yet: they are the
            // checkout's (the day at midnight, as bookings keep it).
            if (!order.has("dayDate")) {
                val dayFormat = DorvetiaUtils.serverDateFormat()
                order.put("dayDate", dayFormat.parse(dayFormat.format(CheckoutActivity.selectedDate))!!)
            }
            if (!order.has("serviceTime")) {
                order.put("serviceTime", CheckoutActivity.selectedTime)
            }
            if (!order.has("addressObj") && AppConfig.getAddress() != null) {
                order.put("addressObj", AppConfig.getAddress()!!)
            }
            // Kept so the order can be booked again with the same offer; offers is parallel to
            // orders.
            if (!order.has("offerObj") && i < offers.size) {
                order.put("offerObj", offers[i])
            }
            order.put("paymentType", paymentType)
            order.put("paymentMethod", transactionType)
            order.put("isPaid", transactionType != "cod")
            if (transactionId.isNotEmpty()) {
                order.put("transactionId", transactionId)
            }
        }
        val toSave = ArrayList<ParseObject>(orders)
        if (creditUsed != null) {
            user.increment(AppConfig.creditKey(), -creditUsed)
            toSave.add(user)
        }
        ParseObject.saveAllInBackground(toSave) { e ->
            if (e != null || orders.isEmpty()) {
                view.showMessage(e?.message.orEmpty())
                return@saveAllInBackground
            }
            creditTransaction?.put("orderId", orders[0].objectId)
            creditTransaction?.saveInBackground()
            // The order screen needs the company's and vehicle's fields, so the first order is read
            // back with them.
            val query = ParseQuery.getQuery<ParseObject>(ORDER_CLASS)
            query.include("companyObj")
            query.include("vehicleObj")
            query.getInBackground(orders[0].objectId) { order, error ->
                if (error == null && order != null) {
                    view.onOrderPlaced(order)
                } else {
                    view.showMessage(error?.message.orEmpty())
                }
            }
        }
    }
}
