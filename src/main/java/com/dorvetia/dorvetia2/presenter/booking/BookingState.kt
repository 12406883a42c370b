package com.dorvetia.dorvetia2.presenter.booking

/**
 * The slot of the cart being booked, set when a wash is put in the cart and checkout opens. The
 * cart holds one slot, so the booking tab reopens checkout with it and books further washes in it.
 */
object BookingState {
    // The day, as in the DATE extras ("2020-09-01").
    var date: String? = null
    var time: Int = 0
    // The hour in English, e.g. "9:00 AM".
    var timeLabel: String? = null
    var minute: Int = 0
}
