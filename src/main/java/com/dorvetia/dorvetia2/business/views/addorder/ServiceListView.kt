package com.dorvetia.dorvetia2.business.views.addorder

import com.parse.ParseObject

// Listener of ServiceAdapter.
interface ServiceListView {

    // order is the tapped service (an Offer); the order is created from it once a phone is typed.
    fun showPhoneDialog(order: ParseObject)
}
