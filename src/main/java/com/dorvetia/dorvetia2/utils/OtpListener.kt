package com.dorvetia.dorvetia2.utils

/**
 * What SmsBroadcastReceiver reports: the code read from the verification SMS, or that none came
 * in time.
 */
interface OtpListener {
    fun onOtpReceived(s: String?)
    fun onSmsTimeout()
}
