package com.dorvetia.dorvetia2.models

import java.util.Date

/**
 * A company's booking capacity for one day: capacity[hour] is the number of orders it can still
 * take in that hour (24 entries). companyObj is the company's objectId.
 */
class TimeSlot(
    var companyObj: String? = null,
    var dayDate: Date? = null,
    var capacity: ArrayList<Number?> = ArrayList()
)
