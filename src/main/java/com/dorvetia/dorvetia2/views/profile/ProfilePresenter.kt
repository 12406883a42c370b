package com.dorvetia.dorvetia2.views.profile

import android.graphics.Bitmap
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseFile
import com.parse.ParseUser
import java.io.ByteArrayOutputStream

/**
 * Reads and writes the signed-in user's profile fields on _User.
 */
class ProfilePresenter(private val view: ProfileView) {

    fun loadProfile(user: ParseUser) {
        user.fetchInBackground<ParseUser> { fresh, e ->
            if (e == null && fresh != null) {
                view.populateProfile(fresh)
            } else {
                view.showError(e?.localizedMessage.orEmpty())
            }
        }
    }

    /**
     * The birthday comes as the screen shows it (DorvetiaUtils.dateFormat()); an empty birthday or
     * gender leaves the stored one. A social login's e-mail is the provider's and is not written;
     * otherwise it is also the username, as RegisterPresenter makes it.
     */
    fun updateProfile(fullName: String, gender: String, birthday: String, email: String, mobile: String, loginType: String?) {
        val social = loginType == AppConfig.facebookLoginType() ||
                loginType == AppConfig.googleLoginType() ||
                loginType == AppConfig.twitterLoginType()
        if (!social && !DorvetiaUtils.isValidEmail(email)) {
            view.showErrorResId(R.string.enter_a_valid_email)
            return
        }
        val user = ParseUser.getCurrentUser()
        user.put("fullName", fullName)
        if (gender.isNotEmpty()) user.put("gender", gender)
        if (birthday.isNotEmpty()) user.put("birthday", DorvetiaUtils.dateFormat().parse(birthday)!!)
        if (!social) {
            user.username = email
            user.email = email
        }
        user.put("phone", mobile)
        user.saveInBackground { e ->
            if (e == null) {
                view.goBack()
            } else {
                view.showError(e.localizedMessage.orEmpty())
            }
        }
    }

    // The picture is saved with the user, as a JPEG file.
    fun uploadPicture(bitmap: Bitmap) {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val user = ParseUser.getCurrentUser()
        user.put("picture", ParseFile("picture.jpg", bytes.toByteArray()))
        user.saveInBackground { e ->
            if (e == null) {
                view.hideProgress()
            } else {
                view.showError(e.localizedMessage.orEmpty())
            }
        }
    }

    // Shown again without a picture, so the default one takes its place.
    fun removePicture() {
        val user = ParseUser.getCurrentUser()
        user.remove("picture")
        user.saveInBackground { e ->
            if (e == null) {
                view.populateProfile(user)
            } else {
                view.showError(e.localizedMessage.orEmpty())
            }
        }
    }
}
