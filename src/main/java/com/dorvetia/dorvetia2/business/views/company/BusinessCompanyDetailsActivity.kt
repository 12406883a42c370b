/*
 * Collects a business's company details and sends them through BusinessCompanyPresenter: English
 * and Arabic names, phone, country, a square logo and terms acceptance. On create it prefills the
 * country flag and phone prefix from the app's country and loads the country list from the remote
 * config. The logo passes through three activity results: the image pick, which needs storage
 * permission, a 400x400 square crop, and a decode into the logo bitmap. Submission runs only after
 * canSubmitForm passes. The presenter reports back via onSubmitSuccess or showError, and both
 * dismiss the progress dialog.
 */
package com.dorvetia.dorvetia2.business.views.company

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.changecountry.ChangeCountryActivity
import com.parse.ParseConfig
import com.parse.ParseUser
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_business_company_details.*

class BusinessCompanyDetailsActivity : BaseActivity(), BusinessCompanyView {

    // Sent with the form: the current country, as the flag and phone prefix show, until the
    // country picker returns RESULT_OK.
    var countryCode = AppConfig.countryCode()

    // Null until the config loads, and it stays null if the fetch fails, so the country picker
    // does not open then.
    var countries : ArrayList<String>? = null
    // Set only by a successful crop result. canSubmitForm rejects the form while it is null.
    var logo : Bitmap? = null

    val presenter = BusinessCompanyPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_company_details)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        setupListeners()
        loadCountries()
    }


    private fun pickImage() {
        // There are three paths. With permission granted, the image chooser opens. If a rationale
        // is due, a confirm dialog offers the app settings screen. Otherwise the system permission
        // request is shown, and the picker does not open on this tap.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                DorvetiaUtils.showConfirmDialog(this, getString(R.string.alert), getString(R.string.storage_permission_needed),
                        getString(R.string.settings), getString(R.string.cancel), object : DialogCallback {
                    override fun onConfirm() {
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        val uri = Uri.fromParts("package", packageName, null);
                        intent.setData(uri);
                        // onActivityResult has no branch for this request code, so coming back
                        // from settings changes nothing until the user taps again.
                        startActivityForResult(intent, AppConfig.appSettingsRequestCode())
                    }
                })
            } else {

                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        AppConfig.writeStorageRequestCode)

            }
        } else {


            var intent = Intent()
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), AppConfig.pickImageRequestCode())
        }
    }

    private fun loadCountries () {

        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
            // A failure is ignored here and leaves countries null.
            override fun onConfigFailed() {

            }

            override fun onConfigLoaded(config: ParseConfig) {

                countries = config.getList<String>("country") as ArrayList<String>
            }
        })
    }

    private fun setupListeners() {

        countryFlagET.setText(DorvetiaUtils.getCountryFlag(AppConfig.countryCode()) + " " + DorvetiaUtils.countryDisplayName(AppConfig.countryCode()))
        editTextCompanyPhone.setText("+" + DorvetiaUtils.getCountryPhoneCode(AppConfig.countryCode()))

        countryFlagET.setOnClickListener({
            // With one country or fewer there is nothing to pick, so the tap does nothing.
            if (countries != null && countries!!.size > 1) {
                val intent = Intent(this, ChangeCountryActivity::class.java)
                intent.putExtra("COUNTRIES", countries)
                intent.putExtra("IS_RESTART", false)
                intent.putExtra("IS_BUSINESS", true)
                startActivityForResult(intent, AppConfig.countryRequestCode())
            }
        })

        submitCardView.setOnClickListener({

            if (canSubmitForm()) {
                showProgressDialog()
                // Sends countryCode, both names, the current user's username, the phone text, the
                // user's fullName and the logo bitmap. The progress dialog stays up until the
                // presenter calls back.
                presenter.submitCompanyDetails(countryCode, editTextCompanyNameEnglish.text.toString(), editTextCompanyNameArabic.text.toString(), ParseUser.getCurrentUser().username, editTextCompanyPhone.text.toString(),
                        ParseUser.getCurrentUser().getString("fullName")!!, logo)
            }



        })

        selectCompanyLogoTV.setOnClickListener({
            pickImage()
        })

        agreementTV.setOnClickListener({
            showProgressDialog()
            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                override fun onConfigFailed() {

                    dismissProgressDialog()

                }

                override fun onConfigLoaded(config: ParseConfig) {


                    dismissProgressDialog()

                    // Any language other than "en" gets the Arabic terms link.
                    if (AppConfig.getLanguage() == "en") {
                        DorvetiaUtils.openUrl(this@BusinessCompanyDetailsActivity, config.getString("vendorAgreementTermsEn"))
                    } else {
                        DorvetiaUtils.openUrl(this@BusinessCompanyDetailsActivity, config.getString("vendorAgreementTermsAr"))
                    }
                }
            })
        })
    }


    // Checks run in order and stop at the first failure with a single message: logo set, both
    // names non-empty, phone at least 8 characters, then terms checked. The phone length counts
    // the prefilled "+" and dialing code, so "+9715551" (8 characters) passes.
    private fun canSubmitForm(): Boolean {

        if (logo == null) {
            DorvetiaUtils.showMessage(getString(R.string.please_select_company_logo), this)
            return false
        }

        if (editTextCompanyNameEnglish.text.toString().isEmpty() || editTextCompanyNameArabic.text.toString().isEmpty()) {


            DorvetiaUtils.showMessage(getString(R.string.please_fill_all_the_fields), this)
            return false

        }

        if (editTextCompanyPhone.text.toString().length < 8) {


            DorvetiaUtils.showMessage(getString(R.string.enter_a_valid_phone_number), this)
            return false

        }

        if (!checkBoxTermsConditions.isChecked) {


            DorvetiaUtils.showMessage(getString(R.string.please_select_terms_and_conditions), this)
            return false

        }


        return true

    }


    override fun onSubmitSuccess() {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(getString(R.string.dorvetia_will_contact_you_soon), this)
        // Closes the screen after a successful submit. The message is shown first, with this
        // activity as context.
        finish()
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A new country updates the flag, the phone prefix and countryCode together. Setting the
        // prefix discards any number already typed.
        if (requestCode == AppConfig.countryRequestCode() && resultCode == Activity.RESULT_OK) {
            countryFlagET.setText(DorvetiaUtils.getCountryFlag(data!!.getStringExtra("COUNTRY")) + " " + DorvetiaUtils.countryDisplayName(data.getStringExtra("COUNTRY")))
            editTextCompanyPhone.setText("+" + DorvetiaUtils.getCountryPhoneCode(data.getStringExtra("COUNTRY")))
            countryCode = data.getStringExtra("COUNTRY")
        } else if (requestCode == AppConfig.pickImageRequestCode() && resultCode == Activity.RESULT_OK) {

            // The chosen image is handed to the cropper, whose result comes back under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            val imageUri = data!!.data

            // start cropping
            CropImage.activity(imageUri!!)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(400, 400)
                    .setAllowRotation(false)
                    .start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            var imageResultBundle = CropImage.getActivityResult(data)

            // If the crop is cancelled, neither branch runs, so the previous logo stays.
            if (resultCode == Activity.RESULT_OK) {
                // The bitmap decoded from the cropped file is what gets submitted. The image view
                // shows the same URI with its padding cleared.
                logo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageResultBundle.uri)
                companyLogoIV.setImageURI(imageResultBundle.uri)
                companyLogoIV.setPadding(0,0,0,0)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                DorvetiaUtils.showMessage(imageResultBundle.error?.localizedMessage, this)
            }
        }

    }

}
