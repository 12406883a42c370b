package com.dorvetia.dorvetia2.views.giftvoucher

import com.parse.ParseObject

/**
 * Results of GiftVoucherPresenter.
 */
interface GiftVoucherView {

    // The voucher's PromoCode was saved with its code, still disabled.
    fun onPromoCodeCreated(promoCode: ParseObject)

    fun showError(msg: String)

    // The voucher is paid and enabled.
    fun showVoucherDialog(promoCode: ParseObject)

    // The payment page for the voucher's transaction.
    fun startKnetPayment(url: String, transaction: ParseObject)
}
