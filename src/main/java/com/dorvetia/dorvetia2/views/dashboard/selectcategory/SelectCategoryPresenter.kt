/*
 * Fetches every category, oldest first, and passes the list or the error message to the view.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectcategory

import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The service categories the offers are listed under, oldest first.
 */
class SelectCategoryPresenter(private val view: SelectCategoryView) {

    fun loadCategories() {
        val query = ParseQuery.getQuery<ParseObject>(BookingPresenter.CATEGORY_CLASS)
        query.orderByAscending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { categories: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                // A null result arrives as an empty list.
                view.onCategoriesLoaded(categories.orEmpty())
            } else {
                // An error without a message arrives as an empty string.
                view.onError(e.localizedMessage ?: "")
            }
        })
    }
}
