package com.dorvetia.dorvetia2.views.selectarea

import com.parse.ParseObject

/**
 * Results of SelectAreaPresenter. setCities, and setSavedAddresses when they were asked for, come
 * before showAreas, which builds the list from all three.
 */
interface SelectAreaView {

    fun setCities(data: List<ParseObject>)

    fun setSavedAddresses(data: List<ParseObject>)

    // The areas of the cities given to setCities.
    fun showAreas(data: List<ParseObject>)

    fun showError(msg: String)
}
