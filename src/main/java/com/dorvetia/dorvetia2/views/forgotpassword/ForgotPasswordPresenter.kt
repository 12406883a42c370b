package com.dorvetia.dorvetia2.views.forgotpassword

import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback

/**
 * Asks the server to mail a password-reset link. An empty or unknown email comes back as the
 * server's error message.
 */
class ForgotPasswordPresenter(private val view: ForgotPasswordView) {

    fun sendResetLink(email: String) {
        ParseUser.requestPasswordResetInBackground(email, RequestPasswordResetCallback { e ->
            if (e == null) {
                view.onResetLinkSent()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
