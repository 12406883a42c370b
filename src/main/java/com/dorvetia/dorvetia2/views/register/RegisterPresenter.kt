package com.dorvetia.dorvetia2.views.register

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseUser
import com.parse.SignUpCallback

/**
 * Email sign-up, for customers and for company owners alike: the company itself is entered
 * afterwards on BusinessCompanyDetailsActivity, so no userType is set here.
 */
class RegisterPresenter(private val view: RegisterView) {

    fun register(fullName: String, email: String, password: String) {
        if (fullName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            view.showErrorResource(R.string.please_fill_all_the_fields)
            return
        }
        if (!DorvetiaUtils.isValidEmail(email)) {
            view.showErrorResource(R.string.enter_a_valid_email)
            return
        }
        view.showLoading()
        // The email is also the username, since login and password reset both start from it.
        val user = ParseUser()
        user.username = email
        user.email = email
        user.setPassword(password)
        user.put("fullName", fullName)
        // When a guest (anonymous user) is signed in, the SDK signs up that same user instead of a
        // new one, so what the guest already saved stays with the account.
        user.signUpInBackground(SignUpCallback { e ->
            if (e == null) {
                view.navigateAfterLogin()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
