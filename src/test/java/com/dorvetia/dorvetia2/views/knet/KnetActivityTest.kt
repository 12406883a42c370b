package com.dorvetia.dorvetia2.views.knet

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The gateway page in the payment screen. The host has no browser engine, so the test does the
 * browser's part: it loads the page the screen asked for, presses its button, and reports the page
 * the gateway went to, as the WebView would.
 */
class KnetActivityTest : AppTest() {

    private fun pay(approve: Boolean): KnetActivity {
        Backend.user("phonelocal" to "99000000")
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.AppPreferences.keys.PAYMENT_GATEWAY, AppConfig.gatewayKnet())
        val orderId = "T${System.nanoTime()}"
        val url = "http://127.0.0.1:1337/pay?amount=3.500&orderId=$orderId"
        val knet = start(KnetActivity::class.java, Intent().putExtra("URL", url).putExtra("PRICE", 3.5)).get()
        val web = knet.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val first = URL(url).readText()
        assertFalse(first.contains("paymentfail") || first.contains("paymentsuccess"))
        if (approve) (URL("http://127.0.0.1:1337/pay/approve?orderId=$orderId").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            assertEquals(204, responseCode)
        }
        val submit = URL("http://127.0.0.1:1337/pay/submit?orderId=$orderId").openConnection() as HttpURLConnection
        submit.instanceFollowRedirects = false
        val next = URL(URL(url), submit.getHeaderField("Location")).toString()
        assertEquals(200, (URL(next).openConnection() as HttpURLConnection).responseCode)
        shadowOf(web).webViewClient.onPageFinished(web, next)
        return knet
    }

    @Test
    fun aPaidPageReturnsThePaymentIdAndAnUnpaidOneCancels() {
        val paid = pay(approve = true)
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
        assertEquals(true, shadowOf(paid).resultIntent.getStringExtra("ID")!!.startsWith("PAY-T"))
        val unpaid = pay(approve = false)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).resultCode)
        assertEquals(unpaid.getString(R.string.payment_failed), ShadowToast.getTextOfLatestToast())
    }
}
