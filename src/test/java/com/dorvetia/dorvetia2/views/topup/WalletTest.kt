/*
 * Robolectric tests of the wallet: the top-up screen is reached from the home screen's profile
 * wallet tab, and the subscription screen is opened from the wallet. The top-up test saves a plan
 * with a random amount, finds its row and taps it twice. The first payment is cancelled and the
 * second is approved on the payment page. The test then checks the user's credit and the two
 * Transactions rows. The subscription test picks the last day of the month and expects that
 * weekday for four weeks.
 */
package com.dorvetia.dorvetia2.views.topup

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.CheckedTextView
import android.widget.ListView
import com.dorvetia.dorvetia2.*
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.subscription.subscriptiondetails.SubscriptionDetailsActivity
import com.dorvetia.dorvetia2.views.topup.plans.WalletActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WalletTest : AppTest() {

    /**
     * Clicks on another screen only record an intent, so each screen is built from the intent that
     * nextStarted returns.
     */
    private fun wallet(): WalletActivity {
        val home = start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.action_profile).performClick()
        home.tap(home.getString(R.string.profile_tab_wallet))
        return start(WalletActivity::class.java, nextStarted(home)).get()
    }

    @Test
    fun paidPlanCreditsTheWalletAndACancelledOneNothing() {
        val user = Backend.user()
        // The amount is random so that the plan's row label is distinctive; for example, 142 gives
        // credit 144.5 and the row "Pay 142.000 KWD, get 144.500 KWD".
        val amount = 100 + System.nanoTime() % 800
        Backend.save("TopUpPlan", "country" to "kw", "amount" to amount.toDouble(), "credit" to amount + 2.5)
        val wallet = wallet()
        val plans = wallet.findViewById<ListView>(R.id.listViewPlans)
        idleUntil { plans.adapter != null }
        val position = (0 until plans.adapter.count).first { plans.adapter.getItem(it) == "Pay $amount.000 KWD, get ${amount + 2}.500 KWD" }
        // The plan is cancelled first, then paid, and both attempts start from the same row click.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            plans.performItemClick(null, position, 0)
            idleUntil { shadowOf(wallet).peekNextStartedActivity() != null }
            val payment = nextStarted(wallet)!!
            assertEquals(KnetActivity::class.java.name, payment.component?.className)
            assertTrue(payment.getStringExtra("URL")!!.contains("amount=$amount.000"))
            // The wallet receives the payment page's own result code and intent, as it would after
            // a real payment.
            if (result == Activity.RESULT_OK) payOnPage(payment, approve = true).let { shadowOf(wallet).receiveResult(payment, shadowOf(it).resultCode, shadowOf(it).resultIntent) }
            else shadowOf(wallet).receiveResult(payment, result, Intent())
        }
        // The credit equals a single plan's credit, which shows the cancelled attempt added
        // nothing.
        idleUntil { user.fetch().getDouble("creditKWD") == amount + 2.5 }
        val payments = ParseQuery.getQuery<ParseObject>("Transactions").whereEqualTo("userObj", user).orderByAscending("createdAt").find()
        assertEquals(listOf("failed", "success", "PAY-" + payments[1].objectId), payments.map { it.getString("status") } + payments[1].getString("transactionId"))
    }

    @Test
    fun subscriptionDayRepeatsOnTheSameWeekdayForFourWeeks() {
        Backend.user()
        val wallet = wallet()
        wallet.tap(wallet.getString(R.string.wallet_subscription))
        val screen = start(SubscriptionDetailsActivity::class.java, nextStarted(wallet)).get()
        settle()
        // The last day of this month, so the weeks after it fall in the next month.
        val last = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
        // Only an on-screen cell with that number is clicked, because another cell with the same
        // text may exist but not be visible.
        screen.window.decorView.allViews().filterIsInstance<CheckedTextView>()
            .first { it.text.toString() == last.get(Calendar.DAY_OF_MONTH).toString() && it.getGlobalVisibleRect(Rect()) }.performClick()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The expected dates are the last day plus 0, 7, 14 and 21 days; for example, day 30 of a
        // 30-day month gives day 30, then days 7, 14 and 21 of the next month.
        val expected = (0..3).map { format.format((last.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 7 * it) }.time) }
        assertEquals(expected, screen.selectedDates.map { format.format(it.date) })
    }
}
