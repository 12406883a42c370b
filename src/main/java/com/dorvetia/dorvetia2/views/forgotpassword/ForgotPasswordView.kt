/*
 * Screen callbacks for ForgotPasswordPresenter's reset-link request result.
 */
package com.dorvetia.dorvetia2.views.forgotpassword

interface ForgotPasswordView {
    fun showError(msg: String)

    fun onResetLinkSent()
}
