package com.dorvetia.dorvetia2.business.views.actionneeded

interface OrderListView {
    fun showError(msg: String)

    // The order being cancelled is cancelled: it leaves the list.
    fun removeOrderAndRefresh()
}
