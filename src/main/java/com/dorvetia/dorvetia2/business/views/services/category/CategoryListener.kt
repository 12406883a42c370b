/*
 * Receives the category tapped in CategoryAdapter, which always passes a non-null category.
 */
package com.dorvetia.dorvetia2.business.views.services.category

import com.parse.ParseObject

interface CategoryListener {
    fun onCategoryClicked(category: ParseObject?)
}
