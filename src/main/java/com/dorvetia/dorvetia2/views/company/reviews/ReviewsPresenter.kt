package com.dorvetia.dorvetia2.views.company.reviews

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * A company's reviews are its orders that the customers rated (clientRating and
 * clientRatingComment). Favourite companies are kept on the user as a list of objectIds.
 */
class ReviewsPresenter(private val view: ReviewsView) {

    companion object {
        private const val ORDER_CLASS = "Order"
    }

    fun loadReviews(company: ParseObject) {
        val query = ParseQuery.getQuery<ParseObject>(ORDER_CLASS)
        query.whereEqualTo("companyObj", company)
        query.whereGreaterThan("clientRating", 0)
        query.include("userObj")
        query.orderByDescending("updatedAt")
        query.findInBackground { orders, e ->
            if (e == null) {
                view.showReviews(orders.orEmpty())
            } else {
                view.showError(e.message.orEmpty())
            }
        }
    }

    /**
     * Adds the company to favoriteCompanies, or removes it when it is there.
     */
    fun toggleFavorite(company: ParseObject) {
        val user = ParseUser.getCurrentUser()
        val favorites = ArrayList(user.getList<String>("favoriteCompanies").orEmpty())
        if (favorites.contains(company.objectId)) {
            favorites.remove(company.objectId)
        } else {
            favorites.add(company.objectId)
        }
        user.put("favoriteCompanies", favorites)
        user.saveInBackground()
    }
}
