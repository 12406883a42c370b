/*
 * Reads and writes the rows linked to a store order on Parse and reports each outcome through
 * OrderDetailView. Order items are queried by their storeOrderObj pointer, oldest first and with
 * the store item included; they are the same StoreOrderItem class that StoreCartPresenter writes
 * when an order is placed. Saving an item's opinion reloads the whole item list rather than
 * updating one row.
 */
package com.dorvetia.dorvetia2.views.store.orderdetail

import com.dorvetia.dorvetia2.views.store.cart.StoreCartPresenter
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * Loads a store order's address and items, and saves the customer's rating of the order and
 * opinion of an item.
 */
class OrderDetailPresenter(private val view: OrderDetailView) {

    fun loadAddress(address: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>("Address")
        query.include("areaObj")
        // The address is fetched again by id so that areaObj comes back included.
        query.getInBackground(address.objectId) { obj, e ->
            if (e == null && obj != null) {
                view.showAddress(obj)
            } else {
                // With no exception but also no object, the message shown is empty.
                view.showMessage(e?.message.orEmpty())
            }
        }
    }

    fun loadOrderItems(order: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>(StoreCartPresenter.ORDER_ITEM_CLASS)
        query.whereEqualTo("storeOrderObj", order)
        query.include("storeItemObj")
        query.orderByAscending("createdAt")
        query.findInBackground { items, e ->
            if (e == null) {
                view.showOrderItems(items.orEmpty())
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    fun rateOrder(order: ParseObject, rating: Int, comment: String) {
        order.put("clientRating", rating)
        order.put("clientRatingComment", comment)
        order.saveInBackground { e ->
            if (e == null) {
                view.onOrderChanged(order)
                // requestReview follows only a successful save, right after onOrderChanged.
                view.requestReview()
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }

    // The opinion is kept on the ordered item; the items are shown again with it.
    fun submitOpinion(opinion: String, item: ParseObject, order: ParseObject) {
        item.put("opinion", opinion)
        item.saveInBackground { e ->
            if (e == null) {
                loadOrderItems(order)
            } else {
                view.showMessage(e.message.orEmpty())
            }
        }
    }
}
