package com.dorvetia.dorvetia2.views.company.reviews

import com.parse.ParseObject

/**
 * Results of ReviewsPresenter.
 */
interface ReviewsView {

    // The company's rated orders, newest first.
    fun showReviews(list: List<ParseObject>)

    fun showError(msg: String)
}
