/*
 * Verifies a phone number by comparing a one-time code with the OTP extra of the starting intent,
 * whose CODE and PHONE extras give the number. The code can be entered in the OTP view and checked
 * from the verify card, or read automatically. onCreate registers an SmsBroadcastReceiver for SMS
 * Retriever broadcasts and starts the retriever. The receiver calls onOtpReceived, which fills the
 * view and verifies. On a match the normalized number is written to the Parse user with
 * phoneVerified true, CODE and PHONE are returned, and the activity finishes. A 60-second timer
 * keeps the resend button hidden; onDestroy cancels it and unregisters the receiver.
 */
package com.dorvetia.dorvetia2.views.profile.changemobilenumber

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.cardview.widget.CardView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppSignatureHelper
import com.dorvetia.dorvetia2.utils.BackgroundTask
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.OtpListener
import com.dorvetia.dorvetia2.utils.SmsBroadcastReceiver
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.parse.ParseUser
import `in`.aabhasjindal.otptextview.OtpTextView
import java.util.Timer
import java.util.TimerTask

class OTPActivity : BaseActivity(), OtpListener {

    override fun onOtpReceived(s: String?) {
        // Throws if the listener passes null.
        findViewById<OtpTextView>(R.id.otpTextView).setOTP(s!!)
        verifyOtp(s)
    }

    /**
     * Nothing happens on timeout; the code can still be typed by hand.
     */
    override fun onSmsTimeout() {
    }

    /**
     * Kept so onDestroy can unregister the same instance; it is registered on the application
     * context, which outlives this activity.
     */
    private var smsReceiver: SmsBroadcastReceiver? = null

    /**
     * Reassigned by each countdown; onDestroy cancels only the latest one.
     */
    var timer: Timer? = null

    private var lastResendClickTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        smsReceiver = SmsBroadcastReceiver()
        // The listener is attached before registration, so any broadcast that arrives is
        // delivered.
        smsReceiver?.setOtpListener(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Play services sends the broadcast, so from Android 13 the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            applicationContext.registerReceiver(smsReceiver, intentFilter)
        }
        setupListeners()
        // The receiver is registered first, so a result from the retriever cannot arrive before
        // anything listens for it.
        startSmsRetriever()
        startResendCountdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        applicationContext.unregisterReceiver(smsReceiver)
    }

    private fun verifyOtp(otp: String?) {
        if(intent.getStringExtra("OTP") == otp)
        {
            val currentUser = ParseUser.getCurrentUser()
            currentUser.put("phone",DorvetiaUtils.normalizeDigits(intent.getStringExtra("CODE") + intent.getStringExtra("PHONE")))
            currentUser.put("phonecode",DorvetiaUtils.normalizeDigits(intent.getStringExtra("CODE")))
            currentUser.put("phonelocal",DorvetiaUtils.normalizeDigits(intent.getStringExtra("PHONE")))
            // Set to true here, whereas ChangeMobileActivity sets it to false when the number
            // changes.
            currentUser.put("phoneVerified",true)
            currentUser.saveInBackground()

            val resultIntent = Intent()
            resultIntent.putExtra("CODE", DorvetiaUtils.normalizeDigits(intent.getStringExtra("CODE")))
            resultIntent.putExtra("PHONE", DorvetiaUtils.normalizeDigits(intent.getStringExtra("PHONE")))
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        else {
            // A mismatch keeps the screen open for another attempt.
            DorvetiaUtils.showToast("Invalid OTP",this)
        }
    }

    // Counts down 60 seconds before the resend button is shown again
    private fun startResendCountdown() {
        timer = Timer()

        findViewById<DorvetiaTextView>(R.id.buttonResend).visibility = View.GONE

        // A local variable captured by the task; it is decremented on the timer thread and read in
        // the posted UI runnable.
        var counter = 60

        val resendTask = object : TimerTask() {
            override fun run() {
                // The first tick comes after one second, so the label starts at 59 and reaches 0
                // on the sixtieth tick.
                counter--
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<DorvetiaTextView>(R.id.textViewDidntReceive).text =
                            "Didn't receive the code? (" + counter + ")"
                        if(counter == 0)
                        {
                            // Cancelling stops further ticks, so resend shows exactly once per
                            // countdown.
                            timer!!.cancel()
                            findViewById<DorvetiaTextView>(R.id.textViewDidntReceive).text =
                                "Didn't receive the code?"
                            findViewById<DorvetiaTextView>(R.id.buttonResend).visibility =
                                View.VISIBLE
                        }
                    }
                })
            }
        }
        // The first run comes after 1000 ms, then every 1000 ms at a fixed rate.
        timer!!.scheduleAtFixedRate(resendTask, 1000, 1000)
    }

    private fun setupListeners(){

        // Shows the number as, e.g., "+965 12345678".
        findViewById<DorvetiaTextView>(R.id.textViewPhone).text = "+" + intent.getStringExtra("CODE") + " " + intent.getStringExtra("PHONE")

        findViewById<CardView>(R.id.cardViewVerify).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                verifyOtp(findViewById<OtpTextView>(R.id.otpTextView).otp)
            }
        })

        findViewById<DorvetiaTextView>(R.id.buttonResend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Ignores repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastResendClickTime >= 1000) {
                    // The dialog is dismissed by the callback passed to BackgroundTask.
                    showProgressDialog()
                    // Hides resend again and restarts the 60-second count, so the button cannot be
                    // tapped during the countdown.
                    startResendCountdown()
                    val phoneNumber: String = intent.getStringExtra("CODE") + intent.getStringExtra("PHONE")

                    val appSignatureHelper = AppSignatureHelper(this@OTPActivity)
                    Log.e("TAG","App signature: " + appSignatureHelper.appSignatures[0])


                    val backgroundTask = BackgroundTask {
                        dismissProgressDialog()
                    }
                    backgroundTask.execute()
                }
                // Like the submit button in ChangeMobileActivity, updated on every tap, so
                // rejected taps also restart the window.
                lastResendClickTime = SystemClock.elapsedRealtime()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item!=null && item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Success needs no action; the code arrives through the broadcast receiver.
     */
    private object NoOpSuccessListener: OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
        }
    }

    // Starts the SMS Retriever so the verification SMS can be read automatically
    fun startSmsRetriever() {
        val task = SmsRetriever.getClient(this).startSmsRetriever()
        task.addOnSuccessListener(NoOpSuccessListener)
        // On failure the exception's message is shown as a toast; entering the code by hand still
        // works.
        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                DorvetiaUtils.showToast(e.localizedMessage, this@OTPActivity)
            }

        })
    }
}
