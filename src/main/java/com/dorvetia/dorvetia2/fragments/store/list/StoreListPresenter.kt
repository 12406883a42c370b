package com.dorvetia.dorvetia2.fragments.store.list

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The store's items ("StoreItem", the class order items point to with storeItemObj), newest
 * first.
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
}
