package com.dorvetia.dorvetia2.business.views.salesreport

import com.parse.ParseObject

interface SalesReportView {

    // One page of orders, at most 1000.
    fun onOrdersLoaded(orders: List<ParseObject>)

    fun onError(msg: String)
}
