/*
 * Results of SelectCategoryPresenter: the categories, or an error message.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectcategory

import com.parse.ParseObject

interface SelectCategoryView {

    fun onCategoriesLoaded(categoryList: List<ParseObject>)

    fun onError(msg: String)
}
