package com.dorvetia.dorvetia2.business.views.company

import android.graphics.Bitmap
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import java.io.ByteArrayOutputStream

/**
 * Sends a company's registration: a Company with status "pending", linked to the user who asked
 * (userObj). Dorvetia reviews it; once it is active and the user is made its owner (userType "b"
 * and companyObj on the user), the app routes the user to the business dashboard.
 */
class BusinessCompanyPresenter(private val view: BusinessCompanyView) {

    fun submitCompanyDetails(
        countryCode: String,
        nameEn: String,
        nameAr: String,
        username: String?,
        phone: String,
        fullName: String,
        logo: Bitmap?
    ) {
        val company = ParseObject("Company")
        company.put("name", nameEn)
        company.put("nameAr", nameAr)
        company.put("country", countryCode)
        company.put("contactPerson", fullName)
        company.put("contactNumber", phone)
        // The username is the e-mail the user signed up with.
        username?.let { company.put("email", it) }
        company.put("status", "pending")
        company.put("userObj", ParseUser.getCurrentUser())

        if (logo == null) {
            saveCompany(company)
            return
        }
        val bytes = ByteArrayOutputStream()
        logo.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val file = ParseFile("logo.png", bytes.toByteArray())
        file.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                company.put("logo", file)
                saveCompany(company)
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    private fun saveCompany(company: ParseObject) {
        company.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onSubmitSuccess()
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }
}
