/*
 * Covers the smaller account screens. The OTP screen takes a code by typing or from an SMS
 * broadcast, stores the number on the user, and stops listening for SMS once destroyed. Password
 * reset checks the address before sending a mail. The refer and share screens hand out their text
 * through a chooser. Each test creates a backend user before starting its screen.
 */
package com.dorvetia.dorvetia2.views.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.SmsBroadcastReceiver
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.OTPActivity
import com.dorvetia.dorvetia2.views.profile.resetpassword.ResetPasswordActivity
import com.dorvetia.dorvetia2.views.refer.ReferActivity
import com.dorvetia.dorvetia2.views.share.ShareActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class AccountScreensTest : AppTest() {

    private fun sharedText(activity: Activity): String? {
        // Share actions start a chooser, and the text is read from the intent wrapped inside it.
        val chooser = nextStarted(activity)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
    }

    /**
     * The expected code is 4821, and the phone is given in Arabic-Indic digits to check how it is
     * converted.
     */
    private fun otpIntent() = Intent(RuntimeEnvironment.getApplication(), OTPActivity::class.java)
        .putExtra("OTP", "4821").putExtra("CODE", "965").putExtra("PHONE", "٩٩٨٨٧٧٦٦")

    private fun otp(): OTPActivity = start(OTPActivity::class.java, otpIntent()).get()

    @Test
    fun typedCodeVerifiesTheMobileNumber() {
        val user = Backend.user()
        val screen = otp()
        // The number is shown as given, with its Arabic digits, behind a plus and the country
        // code.
        assertEquals("+965 ٩٩٨٨٧٧٦٦", screen.findViewById<TextView>(R.id.textViewPhone).text.toString())
        val code = screen.findViewById<View>(R.id.otpTextView)
        (code as `in`.aabhasjindal.otptextview.OtpTextView).setOTP("1111")
        screen.findViewById<View>(R.id.cardViewVerify).performClick()
        // A wrong code only shows a toast and leaves the screen open.
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        code.setOTP("4821")
        screen.findViewById<View>(R.id.cardViewVerify).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result and the saved fields hold the number in Latin digits, and `phone` is the code
        // 965 followed by the local number.
        assertEquals("99887766", shadowOf(screen).resultIntent.getStringExtra("PHONE"))
        idleUntil { user.fetch().getBoolean("phoneVerified") }
        assertEquals("96599887766", user.getString("phone"))
        assertEquals("99887766", user.getString("phonelocal"))
    }

    @Test
    fun codeReadFromTheSmsVerifiesTheMobileNumber() {
        Backend.user()
        val screen = otp()
        // A successful SMS Retriever broadcast whose message contains the expected code.
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Dorvetia code is 4821 abcdefghijk")
        screen.applicationContext.sendBroadcast(sms)
        // Running the main looper delivers the broadcast, after which the screen finishes with
        // RESULT_OK without any typing.
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun leftCodeScreenNoLongerReceivesTheSms() {
        Backend.user()
        // The screen is taken through pause, stop and destroy, after which no SmsBroadcastReceiver
        // may remain registered.
        start(OTPActivity::class.java, otpIntent()).pause().stop().destroy()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver is SmsBroadcastReceiver })
    }

    @Test
    fun passwordResetMailIsSentToAValidAddress() {
        val user = Backend.user()
        val screen = start(ResetPasswordActivity::class.java).get()
        val email = screen.findViewById<EditText>(R.id.editTextEmail)
        // The field starts with the user's own address.
        assertEquals(user.email, email.text.toString())

        email.setText("sara@")
        screen.findViewById<View>(R.id.buttonReset).performClick()
        assertEquals(screen.getString(R.string.enter_a_valid_email), ShadowToast.getTextOfLatestToast())

        email.setText(user.email)
        screen.findViewById<View>(R.id.buttonReset).performClick()
        // Waits for the progress dialog to close before reading the success toast.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(screen.getString(R.string.forgot_passwor_link_sent_to_email), ShadowToast.getTextOfLatestToast())
        // The reset mail is checked only by finding the user's address among the mails the backend
        // recorded.
        idleUntil { Backend.mails().any { it.toString().contains(user.email) } }
    }

    @Test
    fun referralSharesTheInviteLink() {
        Backend.user()
        val screen = start(ReferActivity::class.java).get()
        screen.findViewById<View>(R.id.buttonShare).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://links.shop.example/?link=https%3A%2F%2Fwww.shop.example%2F&ibi=com.example.shop", sharedText(screen))
    }

    @Test
    fun appIsSharedWithTheConfiguredText() {
        Backend.user()
        val screen = start(ShareActivity::class.java).get()
        // The configured text loads asynchronously, so sharing waits until it appears.
        idleUntil { screen.findViewById<TextView>(R.id.textViewService).text.toString() == "Share Dorvetia with your friends" }
        screen.findViewById<View>(R.id.buttonShare).performClick()
        assertEquals("Book your car wash with Dorvetia", sharedText(screen))
    }
}
