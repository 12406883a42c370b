package com.dorvetia.dorvetia2.business.views.areas

// Called by a tab after it changed the areas lists in the company, so that every tab shows them.
interface AreaListener {
    fun reloadAreas(tab: Int)
}
