/*
 * Screen callbacks for LoginPresenter: progress, errors as text or resource, success.
 */
package com.dorvetia.dorvetia2.views.login

interface LoginView {
    fun showError(msg: String)

    fun showErrorResId(msg: Int)

    fun showProgress()

    fun navigateToDashboard()
}
