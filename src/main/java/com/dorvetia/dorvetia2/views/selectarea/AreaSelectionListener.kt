package com.dorvetia.dorvetia2.views.selectarea

import com.parse.ParseObject

/**
 * Row taps of AreaAdapter.
 */
interface AreaSelectionListener {

    // A saved address was picked; its areaObj is its area.
    fun onAreaConfirmed(area: ParseObject)

    // An area was picked.
    fun onAreaChosen(area: ParseObject)
}
