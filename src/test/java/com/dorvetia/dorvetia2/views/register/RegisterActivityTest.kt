/*
 * Tests the register screen as it is reached from the splash. It covers a customer sign-up that
 * ends on home, a guest who becomes a full user without changing object id, a company sign-up that
 * also opens company details, and the validation toasts. registerScreen clicks a splash button,
 * checks that it leads to RegisterActivity, and starts that activity with the captured intent, so
 * any mode the button set travels along. register fills the three fields, taps the button and
 * waits for either way out, which lets one helper serve both passing and refused attempts.
 */
package com.dorvetia.dorvetia2.views.register

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.company.BusinessCompanyDetailsActivity
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.parse.ParseAnonymousUtils
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class RegisterActivityTest : AppTest() {

    /** The register screen as the splash's given button opens it. */
    private fun registerScreen(button: Int): RegisterActivity {
        val splash = start(SplashActivity::class.java).get()
        splash.findViewById<View>(button).performClick()
        val intent = nextStarted(splash)!!
        assertEquals(RegisterActivity::class.java.name, intent.component?.className)
        // Starting from the splash's own intent carries its extras across; this is how the
        // business button ends up with the company title checked later.
        return start(RegisterActivity::class.java, intent).get()
    }

    private fun register(screen: RegisterActivity, name: String, email: String, password: String = "secret12") {
        screen.findViewById<EditText>(R.id.editTextFullName).setText(name)
        screen.findViewById<EditText>(R.id.editTextEmail).setText(email)
        screen.findViewById<EditText>(R.id.editTextPassword).setText(password)
        screen.findViewById<View>(R.id.buttonRegister).performClick()
        // A successful sign-up finishes the screen, while a refused one only closes the progress
        // dialog; no dialog at all also counts as closed.
        idleUntil { screen.isFinishing || ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    @Test
    fun customerRegistersGoesHomeAndCanLogInWithTheEmail() {
        val screen = registerScreen(R.id.textViewEmail)
        val email = Backend.email("reg")
        register(screen, "Sara Ali", email)
        assertEquals(HomeActivity::class.java.name, nextStarted(screen)?.component?.className)
        // The second lookup must find nothing, so the successful sign-up started exactly one
        // screen.
        assertNull(nextStarted(screen))

        // Signing out and back in with the same password shows that the email works as the login
        // and that the full name was stored on the account.
        ParseUser.logOut()
        val user = ParseUser.logIn(email, "secret12")
        assertEquals(email, user.email)
        assertEquals("Sara Ali", user.getString("fullName"))
    }

    @Test
    fun guestRegistersAsTheSameUser() {
        val splash = start(SplashActivity::class.java).get()
        // Two seconds of looper time is enough to pass the splash's 1.5 s delay, so the continue
        // button is in place before it is clicked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        splash.findViewById<View>(R.id.textViewContinue).performClick()
        idleUntil { splash.isFinishing }
        // The anonymous user's id is kept so that, after sign-up, the test can show that the same
        // record was upgraded rather than a new one created.
        val guestId = ParseUser.getCurrentUser().objectId

        val screen = start(RegisterActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)).get()
        register(screen, "Guest Now", Backend.email("guest"))
        assertEquals(HomeActivity::class.java.name, nextStarted(screen)?.component?.className)
        assertEquals(guestId, ParseUser.getCurrentUser().objectId)
        // The id is unchanged but the anonymous link is gone, so the guest has become a full
        // account.
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
        // fetch reloads the user from the server, so this checks the saved name and not the local
        // field.
        assertEquals("Guest Now", ParseUser.getCurrentUser().fetch().getString("fullName"))
    }

    @Test
    fun companyRegistrationThenOpensCompanyDetails() {
        val screen = registerScreen(R.id.textViewBusinessRegister)
        assertEquals(screen.getString(R.string.register_as_company), screen.findViewById<TextView>(R.id.textViewRegister).text.toString())
        register(screen, "Wash Owner", Backend.email("owner"))
        // the last started first
        val details = nextStarted(screen)!!
        assertEquals(BusinessCompanyDetailsActivity::class.java.name, details.component?.className)
        // Home was started as well, before the details screen.
        assertEquals(HomeActivity::class.java.name, nextStarted(screen)?.component?.className)
        // The details screen must stay open when started with the intent it was given.
        assertFalse(start(BusinessCompanyDetailsActivity::class.java, details).get().isFinishing)
    }

    @Test
    fun missingFieldsBadEmailAndTakenEmailAreShown() {
        val screen = registerScreen(R.id.textViewEmail)
        // All three attempts run on the same screen; each refusal leaves it open for the next one.
        register(screen, "", Backend.email("x"))
        assertEquals(screen.getString(R.string.please_fill_all_the_fields), ShadowToast.getTextOfLatestToast())
        register(screen, "Sara", "not-an-email")
        assertEquals(screen.getString(R.string.enter_a_valid_email), ShadowToast.getTextOfLatestToast())

        // Backend.user() signs in a new account, and its email is the one taken below; signing out
        // lets the register attempt start with no user.
        val taken = Backend.user().email
        ParseUser.logOut()
        register(screen, "Sara", taken)
        // The message is the server's error text, passed through unchanged.
        assertEquals("Account already exists for this username.", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(screen))
        // No current user after the refusal: a failed sign-up leaves nobody signed in.
        assertNull(ParseUser.getCurrentUser())
    }
}
