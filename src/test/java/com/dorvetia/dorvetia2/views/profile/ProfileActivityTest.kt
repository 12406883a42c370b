/*
 * Exercises the profile screen and the mobile-number change screen. Each test creates a user or a
 * guest, opens the profile once its loading dialog has closed, and taps with the clock moved ahead
 * so that taps are not ignored. It then checks fields, dialogs, started screens and what the user
 * row holds afterward. The picture test runs the cropper result through a content URI, and the
 * view-tree helpers at the end find the search box and list inside the country picker.
 */
package com.dorvetia.dorvetia2.views.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.register.RegisterActivity
import com.parse.ParseAnonymousUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * Native graphics mode lets the picture test encode and decode a real JPEG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest : AppTest() {

    private fun open(): ProfileActivity {
        val profile = start(ProfileActivity::class.java).get()
        // Assumes the screen showed a loading dialog. If it did not, `getLatestDialog` has nothing
        // to return.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        return profile
    }

    // The screen ignores taps within a second of the last one.
    private fun tap(activity: Activity, id: Int) {
        // Moving the looper clock two seconds ahead puts each tap outside the window in which
        // repeated taps are ignored.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        activity.findViewById<View>(id).performClick()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Dialog buttons answer through the main looper.
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun customerSeesAndEditsProfile() {
        val user = Backend.user("fullName" to "Sara", "gender" to "female", "phone" to "96511112222")
        val profile = open()
        assertEquals("Sara", text(profile, R.id.editTextFullName))
        assertEquals("Female", text(profile, R.id.editTextGender))
        assertEquals("96511112222", text(profile, R.id.editTextMobile))

        tap(profile, R.id.editTextBirthDay)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months here count from zero, so 1 is February, shown day first as 01/02/1990.
        picker.updateDate(1990, 1, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("01/02/1990", text(profile, R.id.editTextBirthDay))
        profile.findViewById<EditText>(R.id.editTextFullName).setText("Sara K")
        val email = Backend.email("profile")
        profile.findViewById<EditText>(R.id.editTextEmail).setText(email)
        tap(profile, R.id.buttonSave)
        idleUntil { profile.isFinishing }

        user.fetch()
        assertEquals("Sara K", user.getString("fullName"))
        assertEquals("female", user.getString("gender"))
        assertEquals("01/02/1990", DorvetiaUtils.dateFormat().format(user.getDate("birthday")!!))
        assertEquals(email, user.email)
        // Saving copies the new e-mail into the username as well.
        assertEquals(email, user.username)
        assertEquals("96511112222", user.getString("phone"))
    }

    @Test
    fun guestIsAskedToRegisterInsteadOfEditing() {
        // A guest is an anonymous login, so the screen offers to set a password instead of
        // resetting it.
        ParseAnonymousUtils.logInInBackground().waitForCompletion()
        val profile = open()
        assertEquals(profile.getString(R.string.set_password), text(profile, R.id.buttonResetPassword))

        // Each of the three controls opens the guest dialog, and its positive button starts
        // registration without closing the profile.
        for (id in listOf(R.id.editTextFullName, R.id.buttonSave, R.id.buttonResetPassword)) {
            tap(profile, id)
            assertEquals(profile.getString(R.string.you_logged_in_as_guest), ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
            answer(DialogInterface.BUTTON_POSITIVE)
            assertEquals(RegisterActivity::class.java.name, nextStarted(profile)?.component?.className)
        }
        assertFalse(profile.isFinishing)
    }

    @Test
    fun emailIsCheckedAndKeptOnlyForEmailLogins() {
        val user = Backend.user("fullName" to "Ali")
        val email = user.email
        val profile = open()
        profile.findViewById<EditText>(R.id.editTextEmail).setText("not an email")
        tap(profile, R.id.buttonSave)
        assertEquals(profile.getString(R.string.enter_a_valid_email), ShadowToast.getTextOfLatestToast())
        assertFalse(profile.isFinishing)

        // A Google login: its e-mail is Google's, neither shown nor written.
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.googleLoginType())
        val social = open()
        assertEquals(View.GONE, social.findViewById<View>(R.id.textInputEmail).visibility)
        assertEquals(social.getString(R.string.authenticated_with_google), text(social, R.id.textViewAuthenticatedWith))
        // The hidden e-mail field is not checked, so an invalid value still saves, and the stored
        // address stays the same.
        social.findViewById<EditText>(R.id.editTextEmail).setText("not an email")
        tap(social, R.id.buttonSave)
        idleUntil { social.isFinishing }
        assertEquals(email, user.fetch().email)
    }

    @Test
    fun pictureIsChangedThroughTheCropperAndRemoved() {
        val user = Backend.user()
        val profile = open()
        tap(profile, R.id.imageProfilePicture)
        // The positive button leads to the cropper, and the negative one removes the picture, as
        // below.
        answer(DialogInterface.BUTTON_POSITIVE)
        val crop = nextStarted(profile)!!
        assertEquals(CropImageActivity::class.java.name, crop.component?.className)

        // The cropper's square result, served as content (the host cannot close file descriptors of files).
        val cropped = Uri.parse("content://crop.example/cropped.jpg")
        // A 400 by 400 bitmap compressed to JPEG at quality 90 stands in for the cropped image.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(profile.contentResolver).registerInputStreamSupplier(cropped) { ByteArrayInputStream(jpeg.toByteArray()) }
        // The cropper's result points at the registered URI, so the screen reads those bytes and
        // uploads them.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, Intent().setData(cropped))
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        val picture = user.fetch().getParseFile("picture")!!.data
        // The uploaded file must decode back into an image.
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.size))

        tap(profile, R.id.imageProfilePicture)
        answer(DialogInterface.BUTTON_NEGATIVE)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertNull(user.fetch().getParseFile("picture"))
    }

    @Test
    fun mobileNumberIsChangedWithKuwaitRule() {
        val user = Backend.user("phone" to "96599990000", "phoneVerified" to true)
        val profile = open()
        tap(profile, R.id.editTextMobile)
        // The mobile field starts the change screen for a result, and this request's intent is
        // reused to start it.
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(ChangeMobileActivity::class.java.name, request.intent.component?.className)

        val change = start(ChangeMobileActivity::class.java, request.intent).get()
        tap(change, R.id.editTextCode)
        val picker = ShadowDialog.getLatestDialog()
        // Filters the country picker by "KW" and picks its first row, which fills the code 965.
        findEditText(picker.window!!.decorView).setText("KW")
        findList(picker.window!!.decorView).performItemClick(null, 0, 0)
        assertEquals("965", text(change, R.id.editTextCode))

        // Seven digits are rejected, and the screen stays open.
        change.findViewById<EditText>(R.id.editTextMobile).setText("1234567")
        tap(change, R.id.buttonSubmit)
        assertEquals(change.getString(R.string.mobile_number_should_be_8_digits), ShadowToast.getTextOfLatestToast())
        assertFalse(change.isFinishing)

        change.findViewById<EditText>(R.id.editTextMobile).setText("12345678")
        tap(change, R.id.buttonSubmit)
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
        // The change screen's result is handed back to the profile, which shows the combined
        // number and saves it.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(change).resultIntent)
        assertEquals("96512345678", text(profile, R.id.editTextMobile))
        idleUntil { user.fetch().getString("phonelocal") == "12345678" }
        assertEquals("96512345678", user.getString("phone"))
        assertEquals("965", user.getString("phonecode"))
        // The new number has not been verified.
        assertFalse(user.getBoolean("phoneVerified"))
    }

    /**
     * Takes the first EditText in a depth-first walk of the view tree.
     */
    private fun findEditText(view: View): EditText = all(view).filterIsInstance<EditText>().first()

    private fun findList(view: View): ListView = all(view).filterIsInstance<ListView>().first()

    /**
     * Lists the view itself and then, for a group, each descendant depth-first in child order.
     */
    private fun all(view: View): List<View> =
        if (view is android.view.ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)
}
