/*
 * Gives MaterialSearchView a search-view listener whose show and close callbacks do nothing.
 */
package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

import com.miguelcatalan.materialsearchview.MaterialSearchView

class EmptySearchViewListener : MaterialSearchView.SearchViewListener {
    override fun onSearchViewShown() {

    }

    override fun onSearchViewClosed() {
    }
}
