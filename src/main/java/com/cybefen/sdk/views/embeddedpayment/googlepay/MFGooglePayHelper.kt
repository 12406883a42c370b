/*
 * Drives a Google Pay checkout for a payment session, using the test or production wallet
 * environment according to ConfigManager. setGooglePayButton checks readiness, then shows the
 * button and wires its clicks to executePayment. executePayment starts the Google Pay sheet
 * through AutoResolveHelper under googlePayRequestCODE, and the host Activity must pass its
 * results to onActivityResult. A successful result sends the payment token to updateSession. The
 * session id returned there is then used to execute the payment through MFSDKMain. Every failure
 * path reports MFResult.Fail to callback with an empty session id.
 */
package com.cybefen.sdk.views.embeddedpayment.googlepay

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import com.cybefen.sdk.R
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.googlepay.GooglePayRequest
import com.cybefen.sdk.entity.updatesession.MFUpdateSessionRequest
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.network.ConfigManager
import com.cybefen.sdk.views.MFResult
import com.cybefen.sdk.views.MFSDK
import com.cybefen.sdk.views.MFSDKMain
import S3.GooglePayJsonConverter

class MFGooglePayHelper(
    private val activity: Activity,
    private val googlePayRequestCODE: Int,
    private var sessionId: String,
    private val googlePayRequest: GooglePayRequest,
    private val onInvoiceCreated: ((Boolean) -> Unit)? = null,
    private val callback: ((sessionId: String, result: MFResult<*>) -> Unit)
) {
    private val TAG = "MFGooglePayHelper"
    /**
     * Sent as the token type with the Google Pay token when the session is updated.
     */
    private val tokenType = "googlepay"
    /**
     * Assigned once in init, before any other method can use it.
     */
    private var paymentsClient: PaymentsClient

    init {
        val environment =
            if (ConfigManager.isTestingMode()) WalletConstants.ENVIRONMENT_TEST
            else WalletConstants.ENVIRONMENT_PRODUCTION
        val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(environment).build()
        paymentsClient = Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * onResult gets true only when the readiness task succeeds and reports Google Pay ready. On
     * failure, the error is also reported through callback with an empty session id.
     */
    private fun checkGooglePayAvailability(onResult: ((Boolean) -> Unit)? = null) {
        // The same request JSON is used for the readiness check and, in executePayment, for the
        // payment data request.
        val request = IsReadyToPayRequest.fromJson(googlePayRequest.toJson())

        paymentsClient.isReadyToPay(request)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // Comparing with true treats a null result as not ready.
                    onResult?.invoke(task.result == true)
                } else {
                    onResult?.invoke(false)
                    Log.w(TAG, task.exception)
                    val err = MFError(
                        ErrorsEnum.GOOGLE_PAY_ERROR.statusCode,
                        activity.getString(R.string.googlepay_status_unavailable)
                    )
                    // A failed check reaches both onResult (false) and callback, so the button is
                    // hidden and the caller also gets the error.
                    callback("", MFResult.Fail(err))
                }
            }
    }

    /**
     * Returns nothing itself: the outcome arrives later in the host Activity's onActivityResult,
     * under googlePayRequestCODE.
     */
    internal fun executePayment() {
        googlePayRequest.toJson().let {
            val request = PaymentDataRequest.fromJson(it)
            val task = paymentsClient.loadPaymentData(request)
            AutoResolveHelper.resolveTask(task, activity, googlePayRequestCODE)
        }
    }

    private fun payWithGooglePay(sessionId: String) {
        val amount = googlePayRequest.transactionInfo.totalPrice
        val executePaymentRequest = MFExecutePaymentRequest(amount.toDouble()).apply {
            this.sessionId = sessionId
        }

        // onInvoiceCreated and callback are handed straight through, so the final payment result
        // goes to the caller from MFSDKMain.
        MFSDKMain.callExecutePayment(
            activity,
            executePaymentRequest,
            "en",
            true,
            onInvoiceCreated,
            callback
        )
    }

    private fun updateSession(token: String) {
        // Uses the session id given to the constructor, while the payment step uses the id
        // returned by this update.
        val updateSessionRequest = MFUpdateSessionRequest(sessionId, token, tokenType)
        MFSDK.updateSession(updateSessionRequest) {
            if (it is MFResult.Success) {
                payWithGooglePay(it.response.sessionId)
            } else if (it is MFResult.Fail) {
                callback("", MFResult.Fail(it.error))
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored, so the host can forward all its results
        // here.
        if (requestCode != googlePayRequestCODE) return
        // Result codes other than the three below are dropped without calling callback.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // If the intent or its PaymentData is missing, nothing is reported to callback.
                data?.let { intent ->
                    PaymentData.getFromIntent(intent)?.let { paymentData ->
                        updateSession(paymentData.toJson())
                    }
                }
            }

            Activity.RESULT_CANCELED -> {
                val err =
                    MFError(
                        ErrorsEnum.GOOGLE_PAY_CANCELLED.statusCode,
                        ErrorsEnum.GOOGLE_PAY_CANCELLED.errorMessage
                    )
                callback("", MFResult.Fail(err))
            }

            AutoResolveHelper.RESULT_ERROR -> {
                val status = AutoResolveHelper.getStatusFromIntent(data)
                // The Status message carried in the result intent becomes the error message.
                val err =
                    MFError(ErrorsEnum.GOOGLE_PAY_ERROR.statusCode, status!!.statusMessage)
                callback("", MFResult.Fail(err))
            }
        }
    }

    fun setGooglePayButton(googlePayButton: View) {
        // The check is asynchronous, so the button keeps its current visibility until the
        // readiness task completes.
        checkGooglePayAvailability { isAvailable ->
            if (isAvailable) {
                googlePayButton.visibility = View.VISIBLE
                // in case you are using the new button
                when (googlePayButton) {
                    is MFGooglePayButton -> {
                        // Setting setUpOnClick makes MFGooglePayButton rebuild its inner button;
                        // the Boolean it passes is ignored here.
                        googlePayButton.setUpOnClick = { executePayment() }
                    }

                    is PayButton -> {
                        // A plain PayButton is initialized here with only the allowed payment
                        // methods. If initialization throws, the error is logged and the button
                        // stays visible without a click listener.
                        try {
                            val payButtonOptions = ButtonOptions.newBuilder()
                                .setAllowedPaymentMethods(
                                    GooglePayJsonConverter().toJson(googlePayRequest.allowedPaymentMethods)
                                )
                            googlePayButton.initialize(payButtonOptions.build())
                            googlePayButton.setOnClickListener { executePayment() }
                        } catch (ex: Exception) {
                            Log.e(TAG, "Google PayButton initialization Error!!")
                        }
                    }

                    else -> {
                        // Views of any other type are hidden even though Google Pay is ready.
                        googlePayButton.visibility = View.GONE
                        Log.e(TAG, activity.getString(R.string.googlepay_status_unavailable))
                    }
                }
            } else {
                googlePayButton.visibility = View.GONE
                Log.e(TAG, activity.getString(R.string.googlepay_status_unavailable))
            }
        }
    }
}
