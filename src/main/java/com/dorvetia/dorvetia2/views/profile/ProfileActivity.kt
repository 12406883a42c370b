/*
 * Shows and edits the current Parse user's profile, sending each change through ProfilePresenter
 * and receiving results back through the ProfileView callbacks. onCreate first fills the fields
 * from the locally cached user, then opens a progress dialog and asks the presenter to reload;
 * every callback that ends a presenter request closes that dialog. Anonymous (guest) users get
 * locked fields whose taps lead to a registration prompt. Picture changes run through the crop
 * library and onActivityResult, with a detour through onRequestPermissionsResult when storage
 * permission is needed. Several buttons share one lastClickTime to ignore repeated taps.
 */
package com.dorvetia.dorvetia2.views.profile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.profile.resetpassword.ResetPasswordActivity
import com.dorvetia.dorvetia2.views.register.RegisterActivity
import com.google.android.material.textfield.TextInputLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.parse.ParseAnonymousUtils
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import java.util.Calendar

class ProfileActivity : BaseActivity(), ProfileView  {

    /**
     * Builds a Calendar from the picked values and shows it in the birthday field using
     * DorvetiaUtils.dateFormat(). The month arrives zero-based, as Calendar.MONTH expects, so it
     * is set without adjustment. Hours and minutes remain those of the current moment.
     */
    val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        val calandar = Calendar.getInstance()

        calandar.set(Calendar.YEAR, year)
        calandar.set(Calendar.MONTH, month)
        calandar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        findViewById<DorvetiaEditText>(R.id.editTextBirthDay).setText(DorvetiaUtils.dateFormat().format(calandar.time))
    }
    /**
     * Created during field initialization with this activity as its ProfileView, so the presenter
     * reports back through showError, populateProfile, goBack and the other overrides below.
     */
    val presenter = ProfilePresenter(this)

    /**
     * Holds the untranslated key ("male" or "female") that updateProfile sends. It is set by the
     * gender popup or from the server in populateProfile, and stays empty if neither has happened.
     */
    var gender = ""
    /**
     * Shared by the birthday, reset-password, save and mobile listeners. A tap counts only if more
     * than 1000 ms have passed since the last tap on any of them. Ignored taps also update this
     * value, so taps 600 ms apart keep being ignored.
     */
    var lastClickTime:Long = 0

    /**
     * Order matters: the guest block below replaces the click listeners set earlier, because a
     * View keeps only its latest click listener.
     */
    private fun setupListeners() {
        findViewById<DorvetiaEditText>(R.id.editTextGender).setOnClickListener {

            val popup = PopupMenu(this, findViewById(R.id.editTextGender))
            popup.menu.add(getString(R.string.male))
            popup.menu.add(getString(R.string.female))

            // The tapped title is compared with the localized label, but the stored gender is
            // always the English key, so a translated UI still saves "male" or "female".
            popup.setOnMenuItemClickListener { item ->
                gender = if (item.title == getString(R.string.male)) {
                    "male"
                } else {
                    "female"
                }

                findViewById<DorvetiaEditText>(R.id.editTextGender).setText(item.title)

                true
            }

            popup.show()


        }


        findViewById<DorvetiaEditText>(R.id.editTextBirthDay).setOnClickListener {
            if ( SystemClock.elapsedRealtime() - lastClickTime > 1000){
                val calandar = Calendar.getInstance()
                // Opens on today's date. Setting maxDate to the same moment below keeps future
                // birthdays out of the picker.
                val datePicker = DatePickerDialog(this, dateSetListener, calandar.get(Calendar.YEAR), calandar.get(Calendar.MONTH), calandar.get(Calendar.DATE))

                datePicker.datePicker.maxDate = calandar.timeInMillis

                datePicker.show()
            }
            lastClickTime = SystemClock.elapsedRealtime();

        }

        findViewById<DorvetiaButton>(R.id.buttonResetPassword).setOnClickListener {
            if ( SystemClock.elapsedRealtime() - lastClickTime > 1000){

            // Anonymous Parse users have no password to reset, so they are asked to register
            // instead.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                promptGuestRegister()
            } else {
                startActivity(Intent(this, ResetPasswordActivity::class.java))
            }
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }

        findViewById<DorvetiaButton>(R.id.buttonSave).setOnClickListener {
            if ( SystemClock.elapsedRealtime() - lastClickTime > 1000){
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                promptGuestRegister()
            } else {
                // Every value is passed as displayed text, including the birthday in the
                // dateFormat() pattern and the gender key rather than its label.
                val fullName = findViewById<DorvetiaEditText>(R.id.editTextFullName).text.toString()
                val email = findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString()
                val birthday = findViewById<DorvetiaEditText>(R.id.editTextBirthDay).text.toString()

                // Plus signs are stripped before formatting, so "+15550100" reaches formatMobile
                // as "15550100".
                val mobile = DorvetiaUtils.formatMobile(findViewById<DorvetiaEditText>(R.id.editTextMobile).text.toString().replace("+",""))


                // The !! throws if getPreferences() returns null. With no stored key, the login
                // type defaults to email.
                val loginType = getPreferences()!!.getString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.emailLoginType())

                presenter.updateProfile(fullName, gender, birthday, email, mobile, loginType)

            }
            }
            lastClickTime = SystemClock.elapsedRealtime();

        }

        findViewById<DorvetiaEditText>(R.id.editTextMobile).setOnClickListener {
            if ( SystemClock.elapsedRealtime() - lastClickTime > 1000) {

                // The new number comes back in onActivityResult under the same request code.
                startActivityForResult(Intent(this, ChangeMobileActivity::class.java), AppConfig.changeMobileRequestCode())
            }
            lastClickTime = SystemClock.elapsedRealtime();

        }

        // Guest mode relabels the reset button and makes name, birthday and email non-focusable,
        // so no keyboard opens. It also replaces their click listeners, and gender's, with the
        // register prompt. The mobile field and the picture keep their listeners.
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            findViewById<DorvetiaButton>(R.id.buttonResetPassword).text = getString(R.string.set_password)

            findViewById<DorvetiaEditText>(R.id.editTextFullName).isFocusable = false
            findViewById<DorvetiaEditText>(R.id.editTextBirthDay).isFocusable = false
            findViewById<DorvetiaEditText>(R.id.editTextEmail).isFocusable = false


            findViewById<DorvetiaEditText>(R.id.editTextFullName).setOnClickListener {
                promptGuestRegister()
            }
            findViewById<DorvetiaEditText>(R.id.editTextGender).setOnClickListener {
                promptGuestRegister()
            }
            findViewById<DorvetiaEditText>(R.id.editTextBirthDay).setOnClickListener {
                promptGuestRegister()
            }
            findViewById<DorvetiaEditText>(R.id.editTextEmail).setOnClickListener {
                promptGuestRegister()
            }

        }

        findViewById<RoundedImageView>(R.id.imageProfilePicture).setOnClickListener {

            // The positive button ("change") starts a crop session. The negative one ("remove")
            // opens the progress dialog, which the presenter's callback closes.
            DorvetiaUtils.showConfirmDialog(this, getString(R.string.profile_picture), getString(R.string.propic_message), getString(R.string.change), getString(R.string.remove), object : DialogCallback {

                override fun onConfirm() {


                    // With no source Uri, the crop library lets the user choose an image itself.
                    // The crop is kept square and at least 400×400, and the result returns with
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity()
                            .setMinCropResultSize(400, 400)
                            .setAspectRatio(1,1)
                            .start(this@ProfileActivity)

                }

                override fun onCancel() {
                    showProgressDialog()
                    presenter.removePicture()
                }
            })

        }

        // Unlike the save handler, this uses a safe call, so a null preferences object yields a
        // null login type and falls through to the email branch.
        val loginType = getPreferences()?.getString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.emailLoginType())


        // Social logins hide the email input and show which provider authenticated the user. Every
        // other value shows the email input.
        if (loginType == AppConfig.facebookLoginType()) {
            findViewById<TextInputLayout>(R.id.textInputEmail).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.authenticatedWithLayout).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewAuthenticatedWith).text = getString(R.string.authenticated_with_facebook)

        } else if (loginType == AppConfig.googleLoginType()) {
            findViewById<TextInputLayout>(R.id.textInputEmail).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.authenticatedWithLayout).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewAuthenticatedWith).text = getString(R.string.authenticated_with_google)
        } else if (loginType == AppConfig.twitterLoginType()) {
            findViewById<TextInputLayout>(R.id.textInputEmail).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.authenticatedWithLayout).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewAuthenticatedWith).text = getString(R.string.authenticated_with_twitter)
        } else {
            findViewById<TextInputLayout>(R.id.textInputEmail).visibility = View.VISIBLE
            findViewById<LinearLayoutCompat>(R.id.authenticatedWithLayout).visibility = View.GONE

        }


    }

    private fun promptGuestRegister() {
        // Only onConfirm is overridden, so cancelling does whatever DialogCallback does by
        // default.
        DorvetiaUtils.showConfirmDialog(this, getString(R.string.you_logged_in_as_guest), getString(R.string.register_to_manage_your_information_and_get_all_the_benefits_of_dorvetia), getString(R.string.register), getString(android.R.string.cancel), object : DialogCallback {
            override fun onConfirm() {
                startActivity(Intent(this@ProfileActivity, RegisterActivity::class.java))
            }
        })
    }

    /**
     * Holds a picked image while the storage permission request is pending.
     * onRequestPermissionsResult reads it to resume cropping.
     */
    private var pendingImageUri : Uri? = null

    /**
     * Uses the same square, 400×400-minimum settings as the picture dialog, but with an already
     * chosen source image.
     */
    private fun startCrop(imageUri: Uri) {
        CropImage.activity(imageUri)
                .setMinCropResultSize(400, 400)
                .setAspectRatio(1,1)
                .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
          if (requestCode == AppConfig.changeMobileRequestCode() && resultCode == Activity.RESULT_OK){
                // Both extras are simply joined, for example "+1" and "5550100" give "+15550100".
                findViewById<DorvetiaEditText>(R.id.editTextMobile).setText(data?.getStringExtra("CODE") + data?.getStringExtra("PHONE"))

            }   else if (requestCode == 200 && resultCode == RESULT_OK) {
                // Handles a pick result with request code 200. On API 23 and above, if reading the
                // Uri needs storage permission, the Uri is stashed and code 201 is requested.
                // Otherwise cropping starts at once.
                val imageUri = CropImage.getPickImageResultUri(this, data)

                // For API >= 23 we need to check specifically that we have permissions to read external storage
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingImageUri = imageUri
                    // request permissions and handle the result in onRequestPermissionsResult()
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                } else {
                    startCrop(imageUri)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The crop result is parsed before resultCode is checked. Outcomes other than OK
                // or the error code, such as a cancel, do nothing.
                val CROP_RESULT = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                   // The cropped image is shown locally right away, and the decoded bitmap is
                   // uploaded. The progress dialog stays open until the presenter calls back.
                   val bitmap = MediaStore.Images.Media.getBitmap(contentResolver,CROP_RESULT.uri)
                    findViewById<RoundedImageView>(R.id.imageProfilePicture).setImageURI(CROP_RESULT.uri)
                    findViewById<RoundedImageView>(R.id.imageProfilePicture).setPadding(0,0,0,0)


                    showProgressDialog()

                    presenter.uploadPicture(bitmap)
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                   DorvetiaUtils.showToast(CROP_RESULT.error.localizedMessage, this)
                }
            }
    }
    /**
     * Like the other view callbacks, it dismisses the progress dialog first, so a failed load,
     * upload or removal does not leave it open.
     */
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    override fun showErrorResId(resId: Int) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(getString(resId), this)
    }
        override fun hideProgress() {
      dismissProgressDialog()
    }

    /**
     * Called by the presenter when it is finished. It closes the dialog before leaving the screen.
     */
    override fun goBack() {
        dismissProgressDialog()
        onBackPressed()
    }




    /**
     * setContentView must come before any findViewById. Cached data is shown immediately while
     * loadProfile refreshes it. setupListeners runs even when no user is logged in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val user = ParseUser.getCurrentUser()

        if (user != null) {

            populateProfile(user)

            showProgressDialog()
            presenter.loadProfile(user)

        }

        setupListeners()
    }

    /**
     * The toolbar's up arrow acts as back, and the superclass result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                }

            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Cropping resumes only for request 201, with a stashed Uri and a granted first result. An
     * empty grantResults, as when the request is interrupted, counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            if (pendingImageUri != null &&
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(pendingImageUri!!)
            } else {
                DorvetiaUtils.showToast("Cancelling, required permissions are not granted",  this)
            }
        }
    }

    /**
     * Each field group has its own try, so a missing gender or birthday does not stop the rest
     * from showing. The !! throws when "gender" is absent, which leaves the field blank. The
     * stored key is turned into a label by looking up the string resource of that name, for
     * example "male" shows R.string.male.
     */
    override fun populateProfile(user: ParseObject) {
        dismissProgressDialog()

        try {
            gender = user.getString("gender")!!
           findViewById<DorvetiaEditText>(R.id.editTextGender).setText(DorvetiaUtils.getResourceString(this, gender , "string", this.packageName))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            R.id.editTextBirthDay.let {
                findViewById<DorvetiaEditText>(R.id.editTextBirthDay).setText(DorvetiaUtils.dateFormat().format(user.getDate("birthday")))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Name, email and phone share one try, so an exception on an earlier field skips the later
        // ones.
        try {
            findViewById<DorvetiaEditText>(R.id.editTextFullName).setText(user.getString("fullName"))

            findViewById<DorvetiaEditText>(R.id.editTextEmail).setText(user.getString("email"))

            findViewById<DorvetiaEditText>(R.id.editTextMobile).setText(user.getString("phone"))


        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Picasso loads the Parse file's URL into the image view. Without a "picture" file, the
        // default profile drawable is shown.
        if (user.getParseFile("picture") != null) {
           Picasso.get().load( user.getParseFile("picture")?.url)
                  .into(findViewById<RoundedImageView>(R.id.imageProfilePicture))

        } else {
            findViewById<RoundedImageView>(R.id.imageProfilePicture).setImageResource(R.drawable.ic_action_pro_pic)


        }
    }
}
