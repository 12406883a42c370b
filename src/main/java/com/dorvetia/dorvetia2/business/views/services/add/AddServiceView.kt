package com.dorvetia.dorvetia2.business.views.services.add

import com.parse.ParseObject

/**
 * Callbacks of AddServicePresenter. The offers screen and the included-items screen each listen
 * to a part, so every member has an empty default.
 */
interface AddServiceView {
    fun onServiceAdded(parseObject: ParseObject) {}
    fun onItemsLoaded(itemsList: ArrayList<ParseObject>) {}
    fun onAddOnsLoaded(addOnsList: ArrayList<ParseObject>) {}
    fun onServiceDeleted(parseObject: ParseObject) {}
    fun onServicesLoaded(servicesList: ArrayList<ParseObject>) {}
    fun onError(msg: String) {}
    fun showItems(itemsList: ArrayList<ParseObject>) {}
    fun showError(msg: String) {}
}
