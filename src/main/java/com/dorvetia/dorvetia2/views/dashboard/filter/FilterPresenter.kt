package com.dorvetia.dorvetia2.views.dashboard.filter

import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The choices of the filter screen: the service categories, then the service items a wash can
 * include, one batch per loadMenuData. The first batch follows the categories; the screen asks for
 * the next one after each batch, and an empty batch ends the loading.
 */
class FilterPresenter(private val view: FilterView) {

    companion object {
        private const val BATCH_SIZE = 100
    }

    private var itemsLoaded = 0

    fun loadCategories() {
        val query = ParseQuery.getQuery<ParseObject>(BookingPresenter.CATEGORY_CLASS)
        query.orderByAscending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { categories: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onCategoriesLoaded(categories.orEmpty())
                loadMenuData()
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    fun loadMenuData() {
        val query = ParseQuery.getQuery<ParseObject>(BookingPresenter.SERVICE_ITEM_CLASS)
        query.orderByAscending("createdAt")
        query.skip = itemsLoaded
        query.limit = BATCH_SIZE
        query.findInBackground(FindCallback<ParseObject> { items: List<ParseObject>?, e: ParseException? ->
            if (e != null) {
                view.onError(e.localizedMessage ?: "")
            } else if (!items.isNullOrEmpty()) {
                itemsLoaded += items.size
                view.onItemsLoaded(items)
            }
        })
    }
}
