package com.dorvetia.dorvetia2.fragments.store.list

import com.parse.ParseObject

interface StoreListView {

    fun showItems(items: List<ParseObject>)

    // The signed-in user's placed store orders.
    fun showOrders(orders: List<ParseObject>)

    fun showError(msg: String)
}
