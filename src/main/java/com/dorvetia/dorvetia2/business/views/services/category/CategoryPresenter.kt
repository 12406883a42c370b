/*
 * Loads all service categories, sorted by English title, and hands the list or an error message to
 * the view.
 */
package com.dorvetia.dorvetia2.business.views.services.category

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class CategoryPresenter(private val view: CategoryView) {

    // The service categories the company can offer services in (an Offer's ServiceCategoryObj).
    fun loadCategories() {
        // There is no company filter, so every company gets the same categories.
        val query = ParseQuery.getQuery<ParseObject>("ServiceCategory")
        query.orderByAscending("titleEn")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                // A null result becomes an empty list.
                view.showCategories(objects.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
