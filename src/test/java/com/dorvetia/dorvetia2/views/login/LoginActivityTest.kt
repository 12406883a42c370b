/*
 * Tests the login screen as the splash screen opens it. account creates a backend user with the
 * given fields and signs it out again. logIn types the credentials, taps Log in, waits for the
 * outcome and returns the next started intent, which is null when the screen stays. The tests
 * cover routing by role and stored company status, the email being prefilled on the next visit,
 * and error toasts.
 */
package com.dorvetia.dorvetia2.views.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DriverDashboardActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    /** The login screen as the splash opens it. */
    private fun loginScreen(): LoginActivity {
        val splash = start(SplashActivity::class.java).get()
        splash.findViewById<View>(R.id.textViewLogin).performClick()
        val intent = nextStarted(splash)!!
        // This also checks that the splash login link targets LoginActivity before the screen is
        // started from that intent.
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        return start(LoginActivity::class.java, intent).get()
    }

    /** A user on the backend, signed out again; returns its email. */
    private fun account(vararg fields: Pair<String, Any?>): String {
        val email = Backend.user(*fields).email
        // The user is signed out so that each login screen starts without a current user.
        ParseUser.logOut()
        return email
    }

    /** Types and taps Log in; returns the screen it opened once the login finished. */
    private fun logIn(login: LoginActivity, email: String, password: String): Intent? {
        login.findViewById<EditText>(R.id.editTextEmail).setText(email)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<View>(R.id.loginBtn).performClick()
        // The wait ends when the activity finishes after a success, or when no progress dialog is
        // showing after a failure. The != true test also counts a missing dialog as done.
        idleUntil { login.isFinishing || ShadowDialog.getLatestDialog()?.isShowing != true }
        return nextStarted(login)
    }

    @Test
    fun customerLogsInGoesHomeAndFindsEmailPrefilledNextTime() {
        val email = account()
        val home = logIn(loginScreen(), email, "secret12")!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // The home intent clears the task, so the login screen does not stay behind it.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(email, ParseUser.getCurrentUser().email)

        ParseUser.logOut()
        // A fresh login screen after logout shows the last email used.
        assertEquals(email, loginScreen().findViewById<EditText>(R.id.editTextEmail).text.toString())
    }

    @Test
    fun driversAndActiveBusinessOwnersGoToTheirDashboards() {
        val company = Backend.save("Company", "name" to "Wash Co", "status" to "active")
        val driver = account("userType" to "d", "companyObj" to company)
        assertEquals(DriverDashboardActivity::class.java.name, logIn(loginScreen(), driver, "secret12")?.component?.className)

        ParseUser.logOut()
        val owner = account("userType" to "b", "companyObj" to company)
        // An owner whose Company object is active still goes home. The business dashboard only
        // opens once the stored company status preference says active, as the next login shows.
        assertEquals(HomeActivity::class.java.name, logIn(loginScreen(), owner, "secret12")?.component?.className)
        ParseUser.logOut()
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.companyStatusKey(), "active")
        assertEquals(BusinessDashboardActivity::class.java.name, logIn(loginScreen(), owner, "secret12")?.component?.className)
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreShownAndTheScreenStays() {
        val email = account()
        val login = loginScreen()
        // The same screen is reused: an empty password gives the fill-all-fields toast, and a
        // wrong one shows the server's message. Neither attempt signs a user in or closes the
        // screen.
        assertNull(logIn(login, email, ""))
        assertEquals(login.getString(R.string.please_fill_all_the_fields), ShadowToast.getTextOfLatestToast())

        assertNull(logIn(login, email, "wrong-password"))
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertNull(ParseUser.getCurrentUser())
    }
}
