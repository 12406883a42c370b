/*
 * Exercises HomeActivity against Backend and Shop test data. It covers tab switching and Back, the
 * signed-out redirect, the post-checkout dialog, country-driven store settings, order links,
 * driver-request alerts, role changes, the upcoming-order dialog, update and review prompts, and
 * the return from checkout. opened drains started intents until one targets a given class. alert
 * waits for the latest dialog to be an AlertDialog. Several tests start HomeActivity again after
 * changing the backend user or preferences, and check each instance separately.
 */
package com.dorvetia.dorvetia2.views.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.*
import com.dorvetia.dorvetia2.fragments.dialogs.UpcomingOrderDialog
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.myorders.MyOrdersActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.install.model.AppUpdateType
import com.parse.ParseObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HomeActivityTest : AppTest() {

    /**
     * any stops at the first match, so intents queued after it stay. Those before it are taken and
     * lost, and with no match the whole queue is emptied. A second check for the same screen
     * therefore needs a new launch.
     */
    private fun opened(activity: Activity, type: Class<*>) =
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == type.name }

    /**
     * Returns the bottom navigation's menu item, whose isChecked and isVisible the tests read.
     */
    private fun Activity.tab(id: Int) = findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(id)

    private fun alert(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun tabsSwitchAndBackReturnsHome() {
        Backend.user()
        val home = start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.action_profile).performClick()
        settle()
        // The profile tab's fragment is expected under tag "3", with the home fragment hidden
        // while it shows.
        assertTrue(home.supportFragmentManager.findFragmentByTag("3")!!.isVisible && !home.homeFragment.isVisible)
        home.onBackPressed()
        settle()
        assertTrue(home.homeFragment.isVisible && home.tab(R.id.action_home).isChecked)
    }

    @Test
    fun signedOutGoesToSplashAndNewRewardsAreDated() {
        val signedOut = start(HomeActivity::class.java).get()
        // With no signed-in user, home launches the splash screen and finishes itself.
        assertTrue(opened(signedOut, SplashActivity::class.java) && signedOut.isFinishing)
        val user = Backend.user("totalRewards" to 0)
        start(HomeActivity::class.java)
        // Starting home for a user with totalRewards 0 sets lastReward. The test waits for the
        // field and then compares its day with the fixed value expected here.
        idleUntil { user.fetch().getDate("lastReward") != null }
        assertEquals("2020-09-01", SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(user.getDate("lastReward")!!))
    }

    @Test
    fun placedOrderIsConfirmedSharedAndListed() {
        Backend.user()
        // FROM=CHECKOUT makes home open MyOrders at once and show a dialog with a share button.
        // The share button starts a chooser whose wrapped target intent sits in EXTRA_INTENT.
        val home = start(HomeActivity::class.java, Intent().putExtra("FROM", "CHECKOUT")).get()
        assertEquals(MyOrdersActivity::class.java.name, nextStarted(home)?.component?.className)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shareButton).performClick()
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val share = nextStarted(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Book your car wash with Dorvetia", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storeTabAndCashFollowTheCountryConfig() {
        Backend.user()
        val kuwait = start(HomeActivity::class.java).get()
        val preferences = AppPreferences(kuwait)
        // The delivery estimate reaching 2 is taken as the sign that the Kuwait config has been
        // stored in preferences before the flags are read.
        idleUntil { preferences.getInt("estimatedDeliveryKw", -1) == 2 }
        assertTrue(preferences.getBoolean("cashPaymentAllowedStore", false) && kuwait.tab(R.id.action_store).isVisible)
        // A country the config knows nothing of: no store, no cash.
        preferences.putString(AppConfig.PrefKeys.countryKey(), "eg")
        val other = start(HomeActivity::class.java).get()
        idleUntil { !other.tab(R.id.action_store).isVisible }
        // The default here is true, so a false result shows the flag was written false for the
        // unknown country, not merely left unset.
        assertFalse(preferences.getBoolean("cashPaymentAllowedStore", true))
    }

    @Test
    fun linkOpensItsOrderOnStartAndWhileRunning() {
        val order = Backend.save("Order", "userObj" to Backend.user())
        // The outer link carries the real URL, encoded, in its link parameter, and that inner URL
        // names the order by objectId.
        val link = Uri.parse("https://links.shop.example/?link=" + Uri.encode("https://x.example/?order=" + order.objectId))
        val controller = start(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        idleUntil { opened(controller.get(), OrderDetailActivity::class.java) }
        // The same link also reaches the already running instance through newIntent. The earlier
        // opened call consumed the first match, so this wait needs a fresh launch of the detail
        // screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        idleUntil { opened(controller.get(), OrderDetailActivity::class.java) }
    }

    @Test
    fun driverRequestIsAcceptedOrRejected() {
        val user = Backend.user()
        // A pending DriverRequest for the user's email makes home show an alert on start, and the
        // negative button marks it rejected.
        val rejected = Backend.save("DriverRequest", "companyObj" to Shop.company(), "email" to user.email, "status" to "pending")
        val home = start(HomeActivity::class.java).get()
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { rejected.fetch<ParseObject>().getString("status") == "rejected" }

        val company = Shop.company()
        val accepted = Backend.save("DriverRequest", "companyObj" to company, "email" to user.email, "status" to "pending")
        // loadPendingRequests repeats the check without restarting the activity. The new alert's
        // title must name the second company before it is accepted.
        home.requestHandler.loadPendingRequests()
        idleUntil { alert().isShowing && alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains(company.getString("name")!!) }
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { opened(home, SplashActivity::class.java) }
        assertEquals("accepted", accepted.fetch<ParseObject>().getString("status"))
        // Accepting turns the user into userType d linked to that company, and home relaunches the
        // splash screen.
        assertEquals(listOf("d", company.objectId), listOf(user.fetch().getString("userType"), user.getParseObject("companyObj")!!.objectId))
    }

    @Test
    fun changedRoleRestartsOnlyForADriverOrAnActiveBusiness() {
        // Both users have a pending company. Only the driver is sent back to splash, and the
        // pending status is saved to preferences. The business instance opens no splash.
        Backend.user("userType" to "b", "companyObj" to Shop.company("status" to "pending"))
        val business = start(HomeActivity::class.java).get()
        Backend.user("userType" to "d", "companyObj" to Shop.company("status" to "pending"))
        val driver = start(HomeActivity::class.java).get()
        idleUntil { opened(driver, SplashActivity::class.java) }
        assertEquals("pending", AppPreferences(driver).getString(AppConfig.PrefKeys.companyStatusKey(), null))
        assertFalse(opened(business, SplashActivity::class.java))
    }

    @Test
    fun upcomingOrderShowsUntilTwoDaysAfterItsService() {
        // The first order is two days back at hour 0 with zero time and duration, and gets no
        // dialog. Adding 3 days moves the second order to tomorrow, with serviceTime 10 and
        // duration 1.0, and that one shows UpcomingOrderDialog.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2); set(Calendar.HOUR_OF_DAY, 0) }
        Backend.save("Order", "userObj" to Backend.user(), "status" to "confirmed", "dayDate" to day.time, "serviceTime" to 0, "serviceDuration" to 0.0)
        val old = start(HomeActivity::class.java).get()
        day.add(Calendar.DAY_OF_YEAR, 3)
        Backend.save("Order", "userObj" to Backend.user(), "status" to "confirmed", "dayDate" to day.time, "serviceTime" to 10, "serviceDuration" to 1.0)
        val upcoming = start(HomeActivity::class.java).get()
        idleUntil { upcoming.supportFragmentManager.fragments.any { it is UpcomingOrderDialog } }
        assertFalse(old.supportFragmentManager.fragments.any { it is UpcomingOrderDialog })
    }

    @Test
    fun acceptedVersionIsOfferedAFlexibleUpdateOnceAndAReviewAfterADelivery() {
        Backend.save("Order", "userObj" to Backend.user(), "status" to "delivered")
        val home = start(HomeActivity::class.java).get()
        idleUntil { home.updateState == AppUpdateType.FLEXIBLE }
        // The boolean stored under key 1.0 records that the flexible update was offered.
        assertTrue(AppPreferences(home).getBoolean("1.0", false))
        // Play is not on this host: the update check fails on its own, the review is still asked for.
        idleUntil { ShadowLog.getLogs().any { it.msg.contains("requestInAppReview") } }
    }

    @Test
    fun backFromCheckoutShowsHomeOrOpensOrders() {
        Backend.user()
        val controller = start(HomeActivity::class.java)
        val home = controller.get()
        home.onNavigationItemSelected(home.tab(R.id.action_profile))
        // The flag is static on CheckoutActivity, so it lives beyond the activity. The pause and
        // resume below must show the home fragment and reset the flag to false.
        CheckoutActivity.isFinishRequested = true
        controller.pause().resume()
        settle()
        assertTrue(home.homeFragment.isVisible && !CheckoutActivity.isFinishRequested)
        home.startActivityForResult(Intent(home, CheckoutActivity::class.java), AppConfig.orderRequestCode())
        // receiveResult is matched to the CheckoutActivity intent just started. A RESULT_OK for
        // the order request code then opens MyOrders.
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, null)
        assertTrue(opened(home, MyOrdersActivity::class.java))
    }

    @Test
    fun businessBookingHidesTheTabsAndSkipsTheChecks() {
        val user = Backend.user()
        Backend.save("DriverRequest", "companyObj" to Shop.company(), "email" to user.email, "status" to "pending")
        // IS_BUSINESS hides the bottom navigation. The pending driver request saved above then
        // produces no AlertDialog.
        val home = start(HomeActivity::class.java, Intent().putExtra("IS_BUSINESS", true)).get()
        settle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.bottom_navigation).visibility)
        assertTrue(home.homeFragment.isVisible && ShadowDialog.getLatestDialog() !is AlertDialog)
    }
}
