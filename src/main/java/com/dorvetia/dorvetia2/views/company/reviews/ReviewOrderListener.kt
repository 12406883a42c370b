package com.dorvetia.dorvetia2.views.company.reviews

import com.parse.ParseObject

/**
 * A tap on a review row, which is the rated order.
 */
interface ReviewOrderListener {

    fun openOrderDetail(order: ParseObject)
}
