package com.dorvetia.dorvetia2.business.views.services.add

import com.parse.ParseObject

// The actions of one offer in the offers list (AddServicesAdapter); pos is the offer's index.
interface AddServiceOptionsView {
    fun openServiceItems(pos: Int, offer: ParseObject)
    fun openAddOns(pos: Int, offer: ParseObject)
    fun openCustomTitle(pos: Int, offer: ParseObject)
    fun openAdditionalDescription(pos: Int, offer: ParseObject)
    fun onSaveRequested(parseObject: ParseObject)
    fun onDeleteRequested(parseObject: ParseObject)
}
