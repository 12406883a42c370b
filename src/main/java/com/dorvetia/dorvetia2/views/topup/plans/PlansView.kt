package com.dorvetia.dorvetia2.views.topup.plans

import com.parse.ParseObject

interface PlansView {

    fun onPlansLoaded(plans: List<ParseObject>)

    // The signed-in user, with its wallet credit.
    fun onCreditLoaded(user: ParseObject)

    // The gateway page that charges the transaction.
    fun openPayment(url: String, transaction: ParseObject)

    fun onCreditAdded(amount: Double)

    fun showError(msg: String)
}
