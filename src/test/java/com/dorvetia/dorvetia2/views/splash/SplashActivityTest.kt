/*
 * Tests where the splash sends each kind of user and what a signed-out user can do there. routedTo
 * optionally writes the stored company status, starts the splash, moves the looper 2 s past its
 * 1.5 s delay, requires the splash to be finishing and returns the class it started. Routing
 * depends on the signed-in user's type, on whether the user has a company, and for business owners
 * on the stored status preference rather than the company record's status. signedOutSplash steps
 * the looper in 100 ms slices until the country layout shows, because that layout needs both the
 * delay and the remote config. The remaining tests cover the country picker, defaults taken from
 * the device language, guest login, and social buttons that finish without a login.
 */
package com.dorvetia.dorvetia2.views.splash

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DriverDashboardActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.changecountry.ChangeCountryActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.parse.ParseAnonymousUtils
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.concurrent.TimeUnit

class SplashActivityTest : AppTest() {

    /** Starts the splash and lets its 1.5 s delay pass; returns the activity it routed to. */
    private fun routedTo(status: String? = null): String? {
        // A null status leaves the preference as it was; the business test removes the key first
        // when it wants the "no status" case.
        status?.let { AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.companyStatusKey(), it) }
        val splash = start(SplashActivity::class.java).get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        // If nothing was started this is null, and the caller's assertEquals then fails.
        return nextStarted(splash)?.component?.className
    }

    @Test
    fun linkWithoutAPathIsLogged() {
        // The deep link's inner target is a mailto URI, which has no path; the test only requires
        // that something was logged under LINK.
        val link = Uri.parse("https://links.shop.example/?link=" + Uri.encode("mailto:team@shop.example"))
        start(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        ShadowLooper.idleMainLooper()
        // last() throws when no LINK entry exists at all, so any message passes but no log fails.
        assertNotNull(ShadowLog.getLogsForTag("LINK").last().msg)
    }

    /**
     * The company record itself is marked active; the business test shows that routing ignores
     * this field and follows the stored preference.
     */
    private fun company() = Backend.save("Company", "name" to "Wash Co", "status" to "active")

    @Test
    fun signedInCustomerGoesHome() {
        Backend.user("fullName" to "Sara")
        assertEquals(HomeActivity::class.java.name, routedTo())
    }

    @Test
    fun driverWithCompanyGoesToDriverDashboard() {
        Backend.user("userType" to "d", "companyObj" to company())
        assertEquals(DriverDashboardActivity::class.java.name, routedTo())
    }

    @Test
    fun businessOwnerReachesDashboardOnlyWhenStoredStatusIsActive() {
        Backend.user("userType" to "b", "companyObj" to company())
        assertEquals(BusinessDashboardActivity::class.java.name, routedTo("active"))
        // Same user and same company as the previous line; only the stored status differs, and
        // "pending" sends the owner home.
        assertEquals(HomeActivity::class.java.name, routedTo("pending"))
        // no stored status counts as pending
        AppPreferences(RuntimeEnvironment.getApplication()).remove(AppConfig.PrefKeys.companyStatusKey())
        assertEquals(HomeActivity::class.java.name, routedTo())
    }

    @Test
    fun typesWithoutCompanyGoHome() {
        Backend.user("userType" to "d")
        assertEquals(HomeActivity::class.java.name, routedTo())
        // The first user is signed out before the second one is created and signed in.
        ParseUser.logOut()
        Backend.user("userType" to "b")
        // A stored "active" status is not enough on its own: without companyObj the "b" user still
        // goes home.
        assertEquals(HomeActivity::class.java.name, routedTo("active"))
    }

    private fun signedOutSplash(): Activity {
        val splash = start(SplashActivity::class.java).get()
        // the 1.5 s delay and the transition run on the looper's clock, the config arrives from the backend
        idleUntil {
            // Each poll moves the looper clock by 100 ms, so the 1.5 s delay is used up after
            // about fifteen polls; polling continues after that until the config has arrived.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            splash.findViewById<View>(R.id.layoutCountry).visibility == View.VISIBLE
        }
        return splash
    }

    @Test
    fun signedOutUserSeesSignInOptionsAndPicksCountry() {
        val splash = signedOutSplash()
        assertFalse(splash.isFinishing)
        for (id in listOf(R.id.textViewLogin, R.id.textViewEmail, R.id.textViewContinue, R.id.textViewFacebook)) {
            assertEquals(View.VISIBLE, splash.findViewById<View>(id).visibility)
        }
        splash.findViewById<View>(R.id.buttonSelectCountry).performClick()
        val pick = nextStarted(splash)!!
        assertEquals(ChangeCountryActivity::class.java.name, pick.component?.className)
        // containsAll lets the list hold more countries than these three; the order is checked
        // through the picker rows below.
        assertTrue(pick.getStringArrayListExtra("COUNTRIES")!!.containsAll(listOf("kw", "sa", "jo")))

        val picker = start(ChangeCountryActivity::class.java, pick).get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerViewCountry)
        // the current country (the default, Kuwait, first in the config) carries the tick
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewTick).visibility)
        // Row 1 is the second country in the config, Saudi Arabia, and the picker must both return
        // its code and save it.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("sa", result.resultIntent.getStringExtra("COUNTRY"))
        // The choice is stored in AppConfig by the picker itself, before the splash gets the
        // result.
        assertEquals("sa", AppConfig.countryCode())

        // Robolectric hands the picker's result to the splash as an activity result, and the
        // splash updates its button from it to the country's English name.
        shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, result.resultIntent)
        assertEquals("Saudi Arabia", splash.findViewById<TextView>(R.id.buttonSelectCountry).text.toString())
    }

    @Test
    @Config(qualifiers = "ar-rJO")
    fun deviceLanguageIsSavedAndListedRegionPreselected() {
        val splash = signedOutSplash()
        assertEquals("ar", AppConfig.getLanguage())
        assertEquals(Locale("", "JO").getDisplayCountry(Locale("ar")), splash.findViewById<TextView>(R.id.buttonSelectCountry).text.toString())
        assertEquals("jo", AppConfig.countryCode())
    }

    @Test
    fun signedInCountryChangeRestartsFromTheSplash() {
        // With a user signed in, picking a country restarts the app from the splash instead of
        // returning a result.
        Backend.user()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChangeCountryActivity::class.java)
            .putStringArrayListExtra("COUNTRIES", arrayListOf("kw", "qa"))
        val picker = start(ChangeCountryActivity::class.java, intent).get()
        picker.findViewById<RecyclerView>(R.id.recyclerViewCountry).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val restart = nextStarted(picker)!!
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        // Only the CLEAR_TASK bit is required here; other flags on the restart are allowed.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(picker.isFinishing)
        assertEquals("qa", AppConfig.countryCode())
    }

    @Test
    fun guestContinuesAsAnonymousUserToHome() {
        val splash = signedOutSplash()
        splash.findViewById<View>(R.id.textViewContinue).performClick()
        idleUntil { splash.isFinishing }
        val home = nextStarted(splash)!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Continuing as a guest signs in an anonymous Parse user before home opens.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
        assertFalse(start(HomeActivity::class.java, home).get().isFinishing)
        // The stored login type is the email type even for this anonymous guest.
        assertEquals(AppConfig.emailLoginType(), AppPreferences(splash).getString(AppConfig.PrefKeys.loginTypeKey(), null))
    }

    @Test
    fun socialButtonsCompleteNoLoginAndStayOnTheSplash() {
        val splash = signedOutSplash()
        for (id in listOf(R.id.textViewFacebook, R.id.textViewGoogle, R.id.textViewTwitter)) {
            splash.findViewById<View>(id).performClick()
            // Each button shows a progress dialog, and the loop waits for it to close before
            // moving on, so the three attempts never overlap.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        }
        assertFalse(splash.isFinishing)
        assertNull(nextStarted(splash))
        // After all three buttons the splash stays open, starts nothing and has no signed-in user.
        assertNull(ParseUser.getCurrentUser())
    }
}
