/*
 * Exercises the profile tab that the home screen hosts. For a signed-in customer, each account row
 * must start its own screen, and the same rows must be hidden on the driver profile. The language
 * row must restart the app through the splash in a new, cleared task, switching to Arabic with
 * right-to-left layout and then back to English. Each test first creates the user through Backend
 * and then drains the main looper, so the tab's posted setup has run before any row is clicked or
 * read.
 */
package com.dorvetia.dorvetia2.views.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.views.profile.DriverProfileActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.notifications.NotificationsActivity
import com.dorvetia.dorvetia2.views.refer.ReferActivity
import com.dorvetia.dorvetia2.views.share.ShareActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class ProfileFragmentTest : AppTest() {

    @Test
    fun customerReachesTheAccountScreens() {
        Backend.user("fullName" to "Sara")
        val home = start(HomeActivity::class.java).get()
        // Running the posted main-thread work lays out the profile rows; clicking before this
        // could hit rows that are not ready.
        ShadowLooper.idleMainLooper()
        val screens = mapOf(
            R.id.textViewProfileEdit to ProfileActivity::class.java, R.id.textViewProfileNotifications to NotificationsActivity::class.java,
            R.id.textViewProfileRefer to ReferActivity::class.java, R.id.textViewProfileShare to ShareActivity::class.java
        )
        for ((row, screen) in screens) {
            home.findViewById<View>(row).performClick()
            // Each row is checked straight after its own click, so the started intent can only
            // have come from that row; a wrong or missing target fails on the class name.
            assertEquals(screen.name, nextStarted(home)?.component?.className)
        }

        // The same row ids are reused on the driver screen, and only their visibility is compared.
        Backend.user("userType" to "d")
        val driver = start(DriverProfileActivity::class.java).get()
        ShadowLooper.idleMainLooper()
        screens.keys.forEach { assertEquals(View.GONE, driver.findViewById<View>(it).visibility) }
    }

    @Test
    fun languageSwitchRestartsTheAppInArabicAndBack() {
        Backend.user()
        val home = start(HomeActivity::class.java).get()
        ShadowLooper.idleMainLooper()
        home.findViewById<View>(R.id.textViewProfileLanguage).performClick()
        val restart = nextStarted(home)!!
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        // This is an exact comparison, so any extra flag on the restart intent fails the test;
        // clearing the task is what forces every screen to be rebuilt with the new locale.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        // The splash has to be started with the restart intent itself for the saved language to
        // take effect; the locale and the layout direction are then read from its resources.
        val splash = start(SplashActivity::class.java, restart).get()
        assertEquals("ar", splash.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, splash.resources.configuration.layoutDirection)

        val arabicHome = start(HomeActivity::class.java).get()
        ShadowLooper.idleMainLooper()
        val language = arabicHome.findViewById<TextView>(R.id.textViewProfileLanguage)
        // Once the app is in Arabic, the same row offers the way back, so its label is the
        // English-language string rather than the Arabic one.
        assertEquals(arabicHome.getString(R.string.profile_tab_english), language.text.toString())
        assertEquals("تعديل الملف الشخصي", arabicHome.findViewById<TextView>(R.id.textViewProfileEdit).text.toString())
        language.performClick()
        // The second click must undo the first: the splash started from the new restart intent
        // reports "en", and the edit row is back to its English text.
        val english = start(SplashActivity::class.java, nextStarted(arabicHome)).get()
        assertEquals("en", english.resources.configuration.locales[0].language)
        val englishHome = start(HomeActivity::class.java).get()
        assertEquals("Edit profile", englishHome.findViewById<TextView>(R.id.textViewProfileEdit).text.toString())
    }
}
