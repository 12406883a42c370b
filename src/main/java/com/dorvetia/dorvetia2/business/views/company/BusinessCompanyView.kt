/*
 * Callbacks for the outcome of a company registration submit.
 */
package com.dorvetia.dorvetia2.business.views.company

interface BusinessCompanyView {
    fun onSubmitSuccess()
    fun showError(msg: String)
}
