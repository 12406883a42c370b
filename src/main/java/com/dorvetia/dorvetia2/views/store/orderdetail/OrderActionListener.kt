package com.dorvetia.dorvetia2.views.store.orderdetail

import com.parse.ParseObject

/**
 * What a row of the store order asks of its screen.
 */
interface OrderActionListener {

    // opinion is the customer's text on the ordered item (a StoreOrderItem).
    fun sendOpinion(opinion: String, parseObject: ParseObject)
}
