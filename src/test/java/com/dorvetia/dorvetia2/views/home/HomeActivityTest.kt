package com.dorvetia.dorvetia2.views.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.Shop
import com.dorvetia.dorvetia2.fragments.dialogs.UpcomingOrderDialog
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.myorders.MyOrdersActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.google.android.play.core.install.model.AppUpdateType
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.Calendar
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.settle
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class HomeActivityTest : AppTest() {

    @Test
    fun tabsSwitchAndBackReturnsHome() {
        Backend.user()
        val home = start(HomeActivity::class.java).get()
        settle()
        val navigation = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.findViewById<View>(R.id.action_profile).performClick()
        settle()
        assertTrue(home.supportFragmentManager.findFragmentByTag("3")!!.isVisible)
        assertFalse(home.homeFragment.isVisible)
        home.onBackPressed()
        settle()
        assertTrue(home.homeFragment.isVisible)
        assertEquals(R.id.action_home, navigation.selectedItemId)
    }

    @Test
    fun signedOutGoesToSplashAndNewRewardsAreDated() {
        val signedOut = start(HomeActivity::class.java).get()
        assertEquals(SplashActivity::class.java.name, nextStarted(signedOut)?.component?.className)
        assertTrue(signedOut.isFinishing)

        val user = Backend.user("totalRewards" to 0)
        start(HomeActivity::class.java)
        idleUntil { user.getDate("lastReward") != null }
        user.fetch()
        assertEquals("2020-09-01", SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(user.getDate("lastReward")!!))
    }

    @Test
    fun placedOrderIsConfirmedSharedAndListed() {
        Backend.user()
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
        idleUntil { preferences.getInt("estimatedDeliveryKw", -1) == 2 }
        assertTrue(preferences.getBoolean("cashPaymentAllowedStore", false))
        assertTrue(kuwait.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_store).isVisible)

        // A country the config knows nothing of: no store, no cash.
        preferences.putString(AppConfig.PrefKeys.countryKey(), "eg")
        val other = start(HomeActivity::class.java).get()
        val store = other.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_store)
        idleUntil { !store.isVisible }
        assertFalse(preferences.getBoolean("cashPaymentAllowedStore", true))
    }

    @Test
    fun linkOpensItsOrderOnStartAndWhileRunning() {
        val user = Backend.user()
        val order = Backend.save("Order", "userObj" to user, "status" to "confirmed")
        val link = "https://links.shop.example/?link=" + Uri.encode("https://dorvetia.example/?order=" + order.objectId)
        val controller = start(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleUntil { opened(controller.get(), OrderDetailActivity::class.java.name) }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleUntil { opened(controller.get(), OrderDetailActivity::class.java.name) }
    }

    @Test
    fun driverRequestAcceptedMakesTheUserItsDriver() {
        val user = Backend.user()
        val company = Shop.company()
        val request = Backend.save("DriverRequest", "companyObj" to company, "email" to user.email, "status" to "pending")
        val home = start(HomeActivity::class.java).get()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains(company.getString("name")!!))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { opened(home, SplashActivity::class.java.name) }
        assertEquals("accepted", request.fetch<ParseObject>().getString("status"))
        assertEquals("d", user.fetch().getString("userType"))
        assertEquals(company.objectId, user.getParseObject("companyObj")!!.objectId)
    }

    @Test
    fun driverRequestRejected() {
        val user = Backend.user()
        val request = Backend.save("DriverRequest", "companyObj" to Shop.company(), "email" to user.email, "status" to "pending")
        start(HomeActivity::class.java)
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { request.fetch<ParseObject>().getString("status") == "rejected" }
    }

    @Test
    fun changedRoleRestartsOnlyForADriverOrAnActiveBusiness() {
        Backend.user("userType" to "b", "companyObj" to Shop.company("status" to "pending"))
        val pending = start(HomeActivity::class.java).get()
        Backend.user("userType" to "d", "companyObj" to Shop.company("status" to "pending"))
        val driver = start(HomeActivity::class.java).get()
        idleUntil { opened(driver, SplashActivity::class.java.name) }
        assertEquals("pending", AppPreferences(driver).getString(AppConfig.PrefKeys.COMPANY_STATUS.key, null))
        assertFalse(opened(pending, SplashActivity::class.java.name))
    }

    @Test
    fun upcomingOrderShowsUntilTwoDaysAfterItsService() {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }
        val past = Backend.user()
        Backend.save("Order", "userObj" to past, "status" to "confirmed", "dayDate" to day.time, "serviceTime" to 0, "serviceDuration" to 1.0)
        val old = start(HomeActivity::class.java).get()
        day.add(Calendar.DAY_OF_YEAR, 3)
        val next = Backend.user()
        Backend.save("Order", "userObj" to next, "status" to "confirmed", "dayDate" to day.time, "serviceTime" to 10, "serviceDuration" to 1.0)
        val upcoming = start(HomeActivity::class.java).get()
        idleUntil { upcoming.supportFragmentManager.fragments.any { it is UpcomingOrderDialog } }
        assertFalse(old.supportFragmentManager.fragments.any { it is UpcomingOrderDialog })
    }

    @Test
    fun acceptedVersionIsOfferedAFlexibleUpdateOnceAndAReviewAfterADelivery() {
        val user = Backend.user()
        Backend.save("Order", "userObj" to user, "status" to "delivered")
        val home = start(HomeActivity::class.java).get()
        idleUntil { home.updateState == AppUpdateType.FLEXIBLE }
        assertTrue(AppPreferences(home).getBoolean("1.0", false))
        // Play is not on this host: the update check fails on its own, the review is still asked for.
        idleUntil { ShadowLog.getLogs().any { it.msg.contains("requestInAppReview") } }
    }

    @Test
    fun backFromCheckoutShowsHomeOrOpensOrders() {
        Backend.user()
        val controller = start(HomeActivity::class.java)
        val home = controller.get()
        home.onNavigationItemSelected(home.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_profile))
        CheckoutActivity.isFinishRequested = true
        controller.pause().resume()
        settle()
        assertTrue(home.homeFragment.isVisible)
        assertFalse(CheckoutActivity.isFinishRequested)
        home.startActivityForResult(Intent(home, CheckoutActivity::class.java), AppConfig.settings.orderRequestCode)
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, null)
        assertEquals(MyOrdersActivity::class.java.name, nextStarted(home)?.component?.className)
    }

    @Test
    fun businessBookingHidesTheTabsAndSkipsTheChecks() {
        val user = Backend.user()
        Backend.save("DriverRequest", "companyObj" to Shop.company(), "email" to user.email, "status" to "pending")
        val home = start(HomeActivity::class.java, Intent().putExtra("IS_BUSINESS", true)).get()
        settle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.bottom_navigation).visibility)
        assertTrue(home.homeFragment.isVisible)
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
    }

    private fun opened(activity: Activity, className: String): Boolean =
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == className }
}
