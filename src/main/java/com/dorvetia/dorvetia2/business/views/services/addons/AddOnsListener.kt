package com.dorvetia.dorvetia2.business.views.services.addons

import com.parse.ParseObject

// The actions of one add-on row (AddOnsAdapter).
interface AddOnsListener {
    fun openAddOnEditor(addOn: ParseObject)
    fun confirmDeleteAddOn(addOn: ParseObject)
    fun toggleOfferLink(addOn: ParseObject)
}
