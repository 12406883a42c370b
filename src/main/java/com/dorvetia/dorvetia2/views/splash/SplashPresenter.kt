package com.dorvetia.dorvetia2.views.splash

import com.parse.LogInCallback
import com.parse.ParseAnonymousUtils

/**
 * "Continue as guest": signs in an anonymous Parse user. Built when the activity is, so the
 * constructor only keeps the view.
 */
class SplashPresenter(private val view: SplashView) {

    /**
     * The guest stays anonymous until it registers (RegisterPresenter then turns this same user
     * into the new account).
     */
    fun start() {
        ParseAnonymousUtils.logIn(LogInCallback { user, e ->
            if (e == null && user != null) {
                view.navigateToDashboard()
            } else {
                view.showError(e?.localizedMessage ?: "")
            }
        })
    }
}
