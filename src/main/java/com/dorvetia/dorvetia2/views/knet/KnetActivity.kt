/*
 * Runs a payment in a web view and reports the outcome to the activity that started it. The page
 * comes from the "URL" extra, and the payment log messages use the "PRICE" extra. PageClient
 * checks each page URL for "paymentfail" or "paymentsuccess". On a match it hides the web view,
 * sets RESULT_CANCELED or RESULT_OK (the latter with the payment id under "ID"), and finishes.
 * ProgressClient drives the progress bar while pages load, and PageClient hides it when a page
 * finishes. Leaving by back or by the toolbar close icon needs a confirmation, and onResume closes
 * the screen when a checkout slot has already passed.
 */
package com.dorvetia.dorvetia2.views.knet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.parse.ParseUser

class KnetActivity : BaseActivity() {


    /**
     * Sends an Adjust event built from AppConfig's purchase token; it is called only on the
     * success branch of onPageFinished.
     */
    private fun trackPurchaseEvent() {
        val adjustEvent = AdjustEvent(AppConfig.purchaseEventToken())
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * Does not call super, so back alone never closes the page. Only confirming the dialog sets
     * RESULT_CANCELED and finishes; declining leaves the payment page open.
     */
    override fun onBackPressed() {

        val alert = getString(R.string.alert)
        val alertMessage = getString(R.string.are_you_sure_you_want_to_cancel_transacton)
        val yes = getString(android.R.string.yes)
        val no = getString(android.R.string.no)

        DorvetiaUtils.showConfirmDialog(this, alert, alertMessage, yes, no, object : DialogCallback {
            override fun onConfirm() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knet)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_action_close)
        }
        val myWeb = findViewById<WebView>(R.id.webView)
        val settings = myWeb.settings
        // We are Enabling the java script
        settings.javaScriptEnabled = true
        myWeb.webViewClient = PageClient()
        myWeb.webChromeClient = ProgressClient()
        // Clearing the cache (including disk files) and the history means each payment loads fresh
        // pages and back navigation has no earlier pages to return to.
        myWeb.clearCache(true)
        myWeb.clearHistory()
        myWeb.loadUrl(intent.getStringExtra("URL"))

        //Log my payment
        try {
            // Builds the message from the "PRICE" extra (0.0 when absent), formatted with "en",
            // and the current user's "phonelocal" field. Any exception while building or sending
            // it is swallowed, so logging never stops the page from loading.
            DorvetiaUtils.logMessage(
                "“\uD83D\uDFE1 User is trying to pay " +
                        DorvetiaUtils.formatPrice(
                            intent.getDoubleExtra(
                                "PRICE",
                                0.0
                            ),
                            "en"
                        ) +
                        " -> " + ParseUser.getCurrentUser().getString("phonelocal") + "”"
            )
        } catch (e: Exception) {
            //Do nothing
        }
    }

    /**
     * The home arrow shows the close icon set in onCreate and goes through onBackPressed, so
     * closing gets the same confirmation as back.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when(it.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Webview method
    inner class PageClient : WebViewClient() {
        /**
         * Every finished page hides the progress bar. Only URLs holding one of the two markers end
         * the activity; all other pages stay visible.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // This is a substring match, so "paymentfail" anywhere in the URL, including the
            // query, counts as a failure. The fail check runs before the success check, so a URL
            // holding both is treated as failed.
            if (url!!.contains("paymentfail")) {
                findViewById<WebView>(R.id.webView).visibility = View.GONE
                val msg = getString(R.string.payment_failed)
                DorvetiaUtils.showToast(msg,this@KnetActivity)
                setResult(Activity.RESULT_CANCELED)
                finish()

                try {
                    //Log my payment
                    DorvetiaUtils.logMessage(
                        "\uD83D\uDD34 Payment of " +
                                DorvetiaUtils.formatPrice(intent.getDoubleExtra("PRICE",0.0),"en") +
                                " FAILED -> " + ParseUser.getCurrentUser().getString("phonelocal"))
                } catch (e : Exception) {
                    //Do nothing
                }


            } else if (url.contains("paymentsuccess")) {
                trackPurchaseEvent()
                //Fetch payment ID
                findViewById<WebView>(R.id.webView).visibility = View.GONE
                val uri = Uri.parse(url)
                var paymentId = ""
                // The query parameter name depends on the gateway: Fawry uses "PaymentID", while
                // Knet and online use "paymentId". For example, ".../paymentsuccess?paymentId=123"
                // under Knet gives "123". If the parameter is missing, the !! throws.
                if (AppConfig.paymentGateway() == AppConfig.gatewayKnet()) {
                    paymentId = uri.getQueryParameter("paymentId")!!
                } else if (AppConfig.paymentGateway() == AppConfig.gatewayFawry()) {
                    paymentId = uri.getQueryParameter("PaymentID")!!
                } else if (AppConfig.paymentGateway() == AppConfig.gatewayOnline()) {
                    paymentId = uri.getQueryParameter("paymentId")!!
                }

                val resultIntent = Intent()
                // The caller reads the id from the "ID" extra of the result intent.
                resultIntent.putExtra("ID",paymentId)
                setResult(Activity.RESULT_OK,resultIntent)
                finish()
                try {
                    //Log my payment
                    DorvetiaUtils.logMessage(
                        "\uD83D\uDFE2 Payment of " +
                                DorvetiaUtils.formatPrice(intent.getDoubleExtra("PRICE",0.0),"en") +
                                " SUCCEEDED -> " + ParseUser.getCurrentUser().getString("phonelocal"))
                } catch (e : Exception) {
                    //Do nothing
                }

            }
        }

        /**
         * Hides the web view as soon as a result URL starts loading, so the gateway's result page
         * is never shown while onPageFinished decides the outcome.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            if (url!!.contains("paymentfail")) {
                findViewById<WebView>(R.id.webView).visibility = View.GONE
            } else if (url.contains("paymentsuccess")) {
                findViewById<WebView>(R.id.webView).visibility = View.GONE
            }
        }
    }

    /**
     * Copies load progress (0 to 100) straight into the progress bar shown by onPageStarted.
     */
    inner class ProgressClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }
    }

    /**
     * Runs on every resume, not only the first. If the screen was opened with "IS_FROM" =
     * "CHECKOUT", it checks whether the slot chosen in CheckoutActivity has already begun.
     */
    override fun onResume() {
        super.onResume()
        //Leave if the selected slot has already passed
        if (intent.hasExtra("IS_FROM"))  {
            if (intent.getStringExtra("IS_FROM") == "CHECKOUT") {
                // The dates are compared as formatted strings, so any two moments that format to
                // the same date count as the same day.
                val selectedDateStr = DorvetiaUtils.dateFormat().format(CheckoutActivity.selectedDate)
                val currentDateStr = DorvetiaUtils.dateFormat().format(DorvetiaUtils.getCurrentDate())
                if (selectedDateStr == currentDateStr) { //Same day
                    val selectedTime = CheckoutActivity.selectedTime
                    val currentTime  = DorvetiaUtils.dateFormatHHEnglish.
                                            format(
                                                DorvetiaUtils.getCurrentDate()).toInt()
                    // Compares the selected slot with the current time formatted by
                    // dateFormatHHEnglish and parsed as an integer. For example, selectedTime 14
                    // and a current value of 14 gives 14 <= 14, so the activity closes. No result
                    // is set, so the caller receives RESULT_CANCELED.
                    if (selectedTime <= currentTime) {
                        //Discard and finish activity
                        val msg = getString(R.string.this_slot_is_already_booked)
                        DorvetiaUtils.showToast(msg,this)
                        finish()
                    }
                }
            }
        }
    }


}
