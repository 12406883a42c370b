package com.dorvetia.dorvetia2.business.views.addorder

import com.parse.ParseObject

// Listener of ServiceAdapter.
interface ServiceListView {

    // service is the tapped Offer; the order is created from it once a phone is typed.
    fun showPhoneDialog(service: ParseObject)
}
