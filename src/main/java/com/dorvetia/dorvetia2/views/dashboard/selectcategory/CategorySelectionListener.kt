/*
 * Receives the category tapped in CategoryAdapter; the argument may be null.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectcategory

import com.parse.ParseObject

interface CategorySelectionListener {

    fun onCategorySelected(category: ParseObject?)
}
