package com.dorvetia.dorvetia2.business.views.actionneeded

import com.parse.ParseObject

// Row actions of ActionNeededAdapter; position is the row's place in the list.
interface OrderActionListener {
    fun openOrderDetail(order: ParseObject, position: Int)
    fun openOrderDetailForDelivery(order: ParseObject, position: Int)
    fun openOrderDetailForReschedule(order: ParseObject, position: Int)
    fun showCancelReasonDialog(order: ParseObject, position: Int)
}
