/*
 * Receives the loaded add-ons from AddOnsPresenter, or an error message.
 */
package com.dorvetia.dorvetia2.business.views.services.addons

import com.parse.ParseObject

interface AddOnsView {
    fun showAddOns(addOns: List<ParseObject>)
    fun showError(msg: String)
}
