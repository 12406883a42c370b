/*
 * Checks the password reset screen as the login screen's forgot-password button opens it. send()
 * types an email, submits it and waits for the latest dialog to close. The test then reads the
 * toast, whether the screen finished, and the mails Backend recorded.
 */
package com.dorvetia.dorvetia2.views.forgotpassword

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.views.login.LoginActivity
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ForgotPasswordActivityTest : AppTest() {

    /** The screen as the login screen's "Forgot password?" opens it. */
    private fun forgotScreen(): ForgotPasswordActivity {
        val login = start(LoginActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)).get()
        login.findViewById<View>(R.id.forgotPasswordBtn).performClick()
        // Starts the screen from the intent the login screen fired, so it gets exactly what login
        // sends.
        return start(ForgotPasswordActivity::class.java, nextStarted(login)).get()
    }

    private fun send(screen: ForgotPasswordActivity, email: String) {
        screen.findViewById<EditText>(R.id.editTextEmail).setText(email)
        screen.findViewById<View>(R.id.buttonSubmit).performClick()
        // Both tests assert only once the latest dialog is no longer showing.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun resetLinkIsMailedAndTheScreenCloses() {
        val email = Backend.user().email
        // Logs out after the user is created, so the reset is requested with no one signed in.
        ParseUser.logOut()
        val screen = forgotScreen()
        send(screen, email)
        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.forgot_passwor_link_sent_to_email), ShadowToast.getTextOfLatestToast())
        // The recorded mail goes to the user's address and contains a request_password_reset link.
        assertTrue(Backend.mails().any { it.getString("to") == email && it.getString("text").contains("request_password_reset") })
    }

    @Test
    fun emptyEmailShowsTheServerErrorAndStays() {
        val screen = forgotScreen()
        // An empty email gets the server's error text as the toast, and the screen stays open.
        send(screen, "")
        assertFalse(screen.isFinishing)
        assertEquals("you must provide an email", ShadowToast.getTextOfLatestToast())
    }
}
