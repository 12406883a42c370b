/*
 * AreasPresenter's results: the loaded areas, the saved company, or an error message.
 */
package com.dorvetia.dorvetia2.business.views.areas

import com.parse.ParseObject

interface AreasView {
    fun showAreas(areasList: List<ParseObject>)
    fun onCompanySaved(company: ParseObject)
    fun showMessage(msg: String)
}
