/*
 * Drives the gift voucher screen and checks the whole purchase against the Backend test data: the
 * order of the form checks, the phone-number gate, the hand-off to the payment page, and what the
 * payment result does to the stored PromoCode and the recipient mail. voucherScreen reaches the
 * screen through the home profile tab, fill types the form and taps send, and paymentPage captures
 * the payment intent that follows. promo then follows that intent's URL to a Transactions row and
 * on to its PromoCode. A user with no phone field is sent to ChangeMobileActivity instead of
 * payment.
 */
package com.dorvetia.dorvetia2.views.giftvoucher

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class GiftVoucherActivityTest : AppTest() {

    /** The voucher screen as the profile tab opens it. */
    private fun voucherScreen(): GiftVoucherActivity {
        val home = start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.textViewProfileGiftVoucher).performClick()
        // nextStarted is called repeatedly until it yields an intent for GiftVoucherActivity, so
        // other screens the home activity launched first are skipped. If the sequence ends on null
        // with no match, first throws.
        val opened = generateSequence { nextStarted(home) }.first { it.component?.className == GiftVoucherActivity::class.java.name }
        // The screen is started from that exact intent, so any extras the profile tab adds reach
        // the activity as they would in the app.
        return start(GiftVoucherActivity::class.java, opened).get()
    }

    /**
     * A null amountRow leaves the amount unselected, which is how the validation test reaches the
     * select-a-voucher toast. The message field is always filled with the same greeting, which the
     * mail is later checked for.
     */
    private fun GiftVoucherActivity.fill(name: String, email: String, amountRow: Int?) {
        findViewById<EditText>(R.id.editTextRecipientName).setText(name)
        findViewById<EditText>(R.id.editTextRecipientEmail).setText(email)
        findViewById<EditText>(R.id.editTextMessage).setText("Happy birthday")
        if (amountRow != null) findViewById<RecyclerView>(R.id.recyclerViewGiftVoucher).run {
            // The RecyclerView has no child views until it is measured and laid out, so
            // getChildAt(amountRow) would return null without these two calls.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 2000)
            getChildAt(amountRow).performClick()
        }
        findViewById<View>(R.id.send_gift_voucher).performClick()
    }

    private fun Activity.paymentPage(): Intent {
        var page: Intent? = null
        // The intent is kept from inside the wait condition, so the intent that ended the wait is
        // the one returned.
        idleUntil { nextStarted(this)?.also { page = it } != null }
        return page!!
    }

    /**
     * This takes two lookups. The URL's orderId query parameter is a Transactions object id, and
     * that transaction's own orderId field holds the PromoCode id. ParseQuery.get throws if either
     * object is missing.
     */
    private fun promo(page: Intent) = ParseQuery.getQuery<ParseObject>("PromoCode")
        .get(ParseQuery.getQuery<ParseObject>("Transactions").get(android.net.Uri.parse(page.getStringExtra("URL")).getQueryParameter("orderId")).getString("orderId"))

    @Test
    fun aChosenVoucherIsPaidEnabledAndMailedToItsRecipient() {
        Backend.user("phone" to "96599000000")
        val gv = voucherScreen()
        val email = Backend.email("lina")
        gv.fill("Lina", email, 1)
        val page = gv.paymentPage()
        // Row 1 leads to a payment URL with amount=10.000 and, further down, a promo amount of
        // 10.0. Row 0, in the last test, leads to 5.0.
        assertEquals(listOf(KnetActivity::class.java.name, true), listOf(page.component?.className, page.getStringExtra("URL")!!.contains("amount=10.000")))
        // The payment page reports success with payment id PAY-G. The test then waits for the
        // result dialog's message view before reading the promo.
        shadowOf(gv).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("ID", "PAY-G"))
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textViewMessage) != null }
        val promo = promo(page)
        val code = promo.getString("code")!!
        // A paid voucher's promo is enabled, of type gift, worth the chosen amount, set to country
        // kw and redeemable.
        assertEquals(listOf(true, "gift", 10.0, "kw", true), listOf(promo.getBoolean("isEnabled"), promo.getString("type"), promo.getDouble("amount"),
            promo.getString("country"), promo.getBoolean("isRedeemAllowed")))
        assertEquals(true, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewMessage).text.contains("Voucher: $code"))
        idleUntil { Backend.mails().any { it.getString("to") == email } }
        val mail = Backend.mails().last { it.getString("to") == email }.getString("text")
        assertEquals(listOf(true, true, true), listOf(mail.contains("Happy birthday"), mail.contains(code), mail.contains("10.000 KWD")))
        // After a successful purchase the recipient email field is cleared.
        assertEquals("", gv.findViewById<EditText>(R.id.editTextRecipientEmail).text.toString())
    }

    @Test
    fun aVoucherPaidWhileTheScreenWasRebuiltIsEnabled() {
        Backend.user("phone" to "96599000000")
        val screen = start(GiftVoucherActivity::class.java)
        screen.get().fill("Lina", Backend.email("lina"), 1)
        val page = screen.get().paymentPage()
        // The activity is rebuilt between launching payment and receiving its result, so the
        // result reaches a new instance. The promo must still become enabled, which shows that the
        // pending voucher is not lost with the old instance.
        screen.recreate()
        shadowOf(screen.get()).receiveResult(page, Activity.RESULT_OK, Intent().putExtra("ID", "PAY-G"))
        idleUntil { promo(page).getBoolean("isEnabled") }
    }

    @Test
    fun theRecipientAndAmountAreRequiredAPhoneFirstAndAnUnpaidVoucherStaysDisabled() {
        Backend.user()
        val gv = voucherScreen()
        // The checks run in a fixed order: name, then email format (lina@ fails), then the amount
        // selection. Each later call passes the earlier checks.
        gv.fill("", "", null)
        assertEquals("Please enter the recipient name", ShadowToast.getTextOfLatestToast())
        gv.fill("Lina", "lina@", null)
        assertEquals("Please enter a valid recipient email", ShadowToast.getTextOfLatestToast())
        gv.fill("Lina", "lina@test.example", null)
        assertEquals("Please select a gift voucher", ShadowToast.getTextOfLatestToast())
        gv.fill("Lina", "lina@test.example", 0)
        idleUntil { shadowOf(gv).peekNextStartedActivity() != null }
        assertEquals(ChangeMobileActivity::class.java.name, nextStarted(gv)!!.component?.className)

        Backend.user("phone" to "96599000000")
        val paying = voucherScreen()
        paying.fill("Lina", "lina@test.example", 0)
        val page = paying.paymentPage()
        // A cancelled payment with no data marks the transaction failed, and the promo stays
        // disabled at the row-0 amount of 5.0.
        shadowOf(paying).receiveResult(page, Activity.RESULT_CANCELED, null)
        val transaction = ParseQuery.getQuery<ParseObject>("Transactions").get(android.net.Uri.parse(page.getStringExtra("URL")).getQueryParameter("orderId"))
        idleUntil { transaction.fetch<ParseObject>().getString("status") == "failed" }
        assertEquals(listOf(false, 5.0), promo(page).let { listOf(it.getBoolean("isEnabled"), it.getDouble("amount")) })
    }
}
