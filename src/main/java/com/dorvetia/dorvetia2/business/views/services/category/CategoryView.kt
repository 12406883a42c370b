package com.dorvetia.dorvetia2.business.views.services.category

import com.parse.ParseObject

/**
 * The service categories list. The hide-services screen implements it too without using it, so
 * both members have empty defaults.
 */
interface CategoryView {
    fun showCategories(categoryList: List<ParseObject>) {}
    fun showError(msg: String) {}
}
