/*
 * Covers the company registration form that a signed-in user fills in. The user picks a logo from
 * storage, crops it in the cropper library's activity, fills in names and phone, accepts the terms
 * and submits. The saved Company is found by its userObj and checked for pending status, the typed
 * values, the user's full name as contact person and an uploaded logo. A second test sets the
 * country preference to sa and expects both the country and the phone prefix to follow it.
 */
package com.dorvetia.dorvetia2.business.views.company

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.dorvetia.dorvetia2.AppTest
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.parse.ParseObject
import com.parse.ParseQuery
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

// Real image decoding: the screen shows the cropped logo through ImageView.setImageURI.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BusinessCompanyDetailsActivityTest : AppTest() {

    @Test
    fun userSendsACompanyWithACroppedLogoAndItWaitsPending() {
        // The user is created with no userType, and the company is tied to the user through
        // userObj.
        val user = Backend.user("fullName" to "Wash Owner")
        val app = RuntimeEnvironment.getApplication()
        // Reading the picked file needs READ_EXTERNAL_STORAGE, which is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picture = File(app.cacheDir, "picked.png")
        // An 800 by 600 PNG in the cache dir serves as the picked image, and its file URI is
        // returned as the pick result.
        picture.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // started by the register screen's company path without extras
        val details = start(BusinessCompanyDetailsActivity::class.java).get()

        // Tapping the logo label starts a picker, and the picker's answer is the file URI.
        details.findViewById<View>(R.id.selectCompanyLogoTV).performClick()
        shadowOf(details).receiveResult(nextStarted(details), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // After the pick result, the screen starts CropImageActivity for the image.
        val cropRequest = nextStarted(details)!!
        assertEquals(CropImageActivity::class.java.name, cropRequest.component?.className)
        // The cropper is built from that intent and set up, and it crops and finishes without any
        // input.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        idleUntil { crop.isFinishing }
        // Its result goes back to the details screen, which then shows the cropped logo.
        shadowOf(details).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertNotNull(details.findViewById<ImageView>(R.id.companyLogoIV).drawable)

        submitShineCo(details)
        assertEquals(details.getString(R.string.dorvetia_will_contact_you_soon), ShadowToast.getTextOfLatestToast())

        val company = ParseQuery.getQuery<ParseObject>("Company").whereEqualTo("userObj", user).first
        assertEquals("pending", company.getString("status"))
        assertEquals("Shine Co", company.getString("name"))
        assertEquals("+96512345678", company.getString("contactNumber"))
        assertEquals("Wash Owner", company.getString("contactPerson"))
        // A non-null url shows that the logo was uploaded as a ParseFile.
        assertNotNull(company.getParseFile("logo")?.url)
    }

    @Test
    fun companyIsSentForTheCountryTheFormShows() {
        val user = Backend.user("fullName" to "Wash Owner")
        // The sa country preference is set before the screen starts, which is when the form reads
        // it.
        AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.countryKey(), "sa")
        val details = start(BusinessCompanyDetailsActivity::class.java).get()
        // Setting logo directly skips the pick and crop steps, and a 4 by 4 bitmap is enough for
        // the submit to go through.
        details.logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        submitShineCo(details)
        val company = ParseQuery.getQuery<ParseObject>("Company").whereEqualTo("userObj", user).first
        assertEquals(listOf("sa", "+96612345678"), listOf(company.getString("country"), company.getString("contactNumber")))
    }

    /**
     * Fills in both names and the phone, ticks the terms, submits and waits for the screen to
     * finish.
     */
    private fun submitShineCo(details: BusinessCompanyDetailsActivity) {
        details.findViewById<EditText>(R.id.editTextCompanyNameEnglish).setText("Shine Co")
        details.findViewById<EditText>(R.id.editTextCompanyNameArabic).setText("شاين")
        // append keeps whatever the field already holds; the saved numbers +96512345678 and, with
        // sa, +96612345678 show the country code joined to 12345678.
        details.findViewById<EditText>(R.id.editTextCompanyPhone).append("12345678")
        details.findViewById<CheckBox>(R.id.checkBoxTermsConditions).isChecked = true
        details.findViewById<View>(R.id.submitCardView).performClick()
        idleUntil { details.isFinishing }
    }
}
