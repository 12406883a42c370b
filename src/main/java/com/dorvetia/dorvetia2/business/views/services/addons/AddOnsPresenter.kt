package com.dorvetia.dorvetia2.business.views.services.addons

import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

// The company's add-ons (Extra), each linked to the offers whose objectIds are in its offerObjectId.
class AddOnsPresenter(private val view: AddOnsView) {

    // In the order the wash screen lists them.
    fun loadAddOns() {
        val query = ParseQuery.getQuery<ParseObject>("Extra")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.orderByAscending("sortNumber")
        query.addAscendingOrder("maxQuantity")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showAddOns(objects.orEmpty())
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    // Deleted for good, then the list is loaded again.
    fun deleteAddOn(addOn: ParseObject) {
        addOn.deleteInBackground(DeleteCallback { e: ParseException? ->
            if (e == null) {
                loadAddOns()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    fun updateAddOn(addOn: ParseObject) {
        addOn.saveInBackground()
    }
}
