package com.dorvetia.dorvetia2.fragments.store.list

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * The store's items ("StoreItem", the class order items point to with storeItemObj), newest
 * first, and the signed-in user's placed store orders (a StoreOrder of status "new" is a cart).
 */
class StoreListPresenter(private val view: StoreListView) {

    fun loadItems() {
        val query = ParseQuery.getQuery<ParseObject>("StoreItem")
        query.orderByDescending("createdAt")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { items: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showItems(items.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    fun loadOrders() {
        val user = ParseUser.getCurrentUser() ?: return
        val query = ParseQuery.getQuery<ParseObject>("StoreOrder")
        query.whereEqualTo("userObj", user)
        query.whereNotEqualTo("status", "new")
        query.orderByDescending("placedAt")
        query.findInBackground { orders, e ->
            if (e == null) {
                view.showOrders(orders.orEmpty())
            }
        }
    }
}
