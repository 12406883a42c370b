package com.dorvetia.dorvetia2.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever's broadcast. The code is the first run of four digits in the
 * message, the length of the code field on the OTP screen.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {

    private var otpListener: OtpListener? = null

    fun setOtpListener(listener: OtpListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                Regex("\\d{4}").find(message)?.let { otpListener?.onOtpReceived(it.value) }
            }
            CommonStatusCodes.TIMEOUT -> otpListener?.onSmsTimeout()
        }
    }
}
