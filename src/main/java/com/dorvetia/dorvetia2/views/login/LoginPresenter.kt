package com.dorvetia.dorvetia2.views.login

import com.dorvetia.dorvetia2.R
import com.parse.LogInCallback
import com.parse.ParseUser

/**
 * Email login. The username of an email account is its email (see RegisterPresenter), so the
 * typed email is passed as the username.
 */
class LoginPresenter(private val view: LoginView) {

    fun login(email: String, password: String) {
        if (email.isEmpty() || password.isEmpty()) {
            view.showErrorResId(R.string.please_fill_all_the_fields)
            return
        }
        view.showProgress()
        // A wrong email or password comes back as the server's error message.
        ParseUser.logInInBackground(email, password, LogInCallback { user, e ->
            if (e == null && user != null) {
                view.navigateToDashboard()
            } else {
                view.showError(e?.localizedMessage ?: "")
            }
        })
    }
}
