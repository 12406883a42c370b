package com.dorvetia.dorvetia2.views.dashboard.filter

import com.parse.ParseObject

/**
 * What FilterAdapter reports: every change of the choices, and a tap on an item's info.
 */
interface FilterListener {

    // The sort is one of FilterAdapter.SORT_KEYS; the lists hold objectIds.
    fun onFiltersSelected(sortType: String, selectedCategory: ArrayList<String>, selectedItems: ArrayList<String>)

    fun showDescription(parseObject: ParseObject)
}
