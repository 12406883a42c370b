package com.dorvetia.dorvetia2.views.checkout

import com.parse.ParseObject

/**
 * Row actions of CheckoutAdapter, handled by the checkout screen.
 */
interface CheckoutCallbacks {

    fun onItemRemoved(position: Int)

    fun openVehicleSelection(position: Int, parseObject: ParseObject)
}
