package com.dorvetia.dorvetia2.views.dashboard.filter

import com.parse.ParseObject

/**
 * Results of FilterPresenter: the service categories once, then the service items batch by batch.
 */
interface FilterView {

    fun onItemsLoaded(itemsList: List<ParseObject>)

    fun onCategoriesLoaded(categoryList: List<ParseObject>)

    fun onError(msg: String)
}
