package com.dorvetia.dorvetia2.views.myorders.detail.pay

import com.parse.ParseObject

/**
 * Results of PaymentController.
 */
interface PayView {

    // The gateway page for the transaction. isCredit: the wallet covers the rest of the total.
    fun openKnet(url: String, paymentType: String, isCredit: Boolean, transaction: ParseObject)

    // The order after it was marked paid.
    fun finishWithOrder(orderObject: ParseObject)

    fun showError(msg: String)
}
