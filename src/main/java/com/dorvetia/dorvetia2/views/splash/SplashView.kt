package com.dorvetia.dorvetia2.views.splash

/**
 * What SplashPresenter reports back to the splash screen.
 */
interface SplashView {
    fun showError(message: String)

    fun navigateToDashboard()
}
