package com.dorvetia.dorvetia2.views.topup.plans

import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * Topping up the wallet. A "TopUpPlan" of the selected country (country, amount paid, credit
 * received) is paid on the gateway page as a "Transactions" row of orderType "topup";
 * once paid, its credit is added to the user's wallet of the country's currency ("creditKWD").
 */
class PlansPresenter(private val view: PlansView) {

    fun loadPlans() {
        val query = ParseQuery.getQuery<ParseObject>("TopUpPlan")
        query.whereEqualTo("country", AppConfig.countryCode())
        query.orderByAscending("amount")
        query.findInBackground(FindCallback<ParseObject> { plans: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onPlansLoaded(plans.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    fun loadCredit() {
        ParseUser.getCurrentUser().fetchInBackground<ParseUser> { user, e ->
            if (e == null && user != null) view.onCreditLoaded(user)
        }
    }

    fun buyPlan(plan: ParseObject) {
        val transaction = ParseObject("Transactions")
        transaction.put("paymentMethod", "knet")
        transaction.put("orderType", "topup")
        transaction.put("userObj", ParseUser.getCurrentUser())
        transaction.put("transactionCurrency", AppConfig.currency())
        transaction.put("status", "initiated")
        transaction.put("transactionAmount", plan.getDouble("amount"))
        transaction.put("planObj", plan)
        transaction.saveInBackground { e: ParseException? ->
            if (e != null) {
                view.showError(e.localizedMessage ?: "")
                return@saveInBackground
            }
            DorvetiaUtils.gatewayUrl(plan.getDouble("amount"), transaction.objectId) { view.openPayment(it, transaction) }
        }
    }

    // The gateway paid the transaction under paymentId: the plan's credit goes to the wallet.
    fun confirmTopUp(transaction: ParseObject, paymentId: String?) {
        val credit = transaction.getParseObject("planObj")!!.getDouble("credit")
        val user = ParseUser.getCurrentUser()
        user.increment(AppConfig.creditKey(), credit)
        transaction.put("status", "success")
        paymentId?.let { transaction.put("transactionId", it) }
        ParseObject.saveAllInBackground(listOf(user, transaction)) { e: ParseException? ->
            if (e == null) {
                view.onCreditAdded(credit)
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        }
    }

    fun cancelTopUp(transaction: ParseObject) {
        transaction.put("status", "failed")
        transaction.saveInBackground()
    }
}
