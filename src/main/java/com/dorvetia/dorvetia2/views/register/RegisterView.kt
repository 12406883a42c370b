/*
 * Results of RegisterPresenter's sign-up: errors, loading, and navigation once signed up.
 */
package com.dorvetia.dorvetia2.views.register

interface RegisterView {
    fun showError(msg: String)

    fun showErrorResource(resource: Int)

    fun showLoading()

    fun navigateAfterLogin()
}
