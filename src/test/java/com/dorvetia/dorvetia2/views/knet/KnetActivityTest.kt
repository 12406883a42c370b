/*
 * Checks the payment screen's gateway page. pay signs in a user, selects the knet gateway in
 * preferences, and builds a local pay URL for 3.500 with a unique orderId. It then hands the URL
 * to payOnPage to approve or decline. An approved page returns RESULT_OK with an ID starting
 * PAY-T, and a declined one cancels with the payment_failed toast. Purchases are counted from
 * Adjust log entries.
 */
package com.dorvetia.dorvetia2.views.knet

import android.app.Activity
import android.content.Intent
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The gateway page in the payment screen. */
class KnetActivityTest : AppTest() {

    private fun pay(approve: Boolean): KnetActivity {
        Backend.user("phonelocal" to "99000000")
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.paymentGatewayKey(), AppConfig.gatewayKnet())
        // nanoTime keeps each orderId distinct, so two payments in one test never share an order.
        val url = "http://127.0.0.1:1337/pay?amount=3.500&orderId=T${System.nanoTime()}"
        return payOnPage(Intent().putExtra("URL", url).putExtra("PRICE", 3.5), approve)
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

    @Test
    fun onlyAPaidPageCountsAsAPurchase() {
        // Adjust is not started on the host: it logs each event it is given as one it can't perform.
        fun purchases() = ShadowLog.getLogsForTag("Adjust").count { it.msg.contains("trackEvent") }
        pay(approve = false)
        // The log count covers the whole test, so 0 after the decline and then 1 after approval
        // shows that only the approved payment tracked an event.
        assertEquals(0, purchases())
        pay(approve = true)
        assertEquals(1, purchases())
    }
}
