/*
 * Lets the user pick a vehicle color from a five-column grid, optionally attach a square photo,
 * and submit the vehicle. VehicleColorPresenter loads the colors and saves the vehicle; its
 * replies arrive in showColors, returnVehicle and showError, and each of these dismisses the
 * progress dialog opened before the call. The photo goes through onActivityResult, possibly a
 * storage-permission request, then the crop screen, and ends up in selectedBitmap. The saved
 * vehicle is handed back to the caller as the VEHICLE extra.
 */
package com.dorvetia.dorvetia2.views.vehicle.color

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.models.VehicleMake
import com.dorvetia.dorvetia2.models.VehicleModel
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.vehicle.makeandmodel.MakeAndModelView
import com.parse.ParseObject
import com.theartofdev.edmodo.cropper.CropImage

class VehicleColorActivity : BaseActivity(), MakeAndModelView, VehicleColorView {

    /**
     * Set only through onColorSelected. Submit refuses to save while it is null.
     */
    var selectedColor: ParseObject? = null
        private set
    /**
     * Stays null until a crop succeeds; submit then passes null, so the photo is optional.
     */
    var selectedBitmap: Bitmap? = null
        private set
    /**
     * Holds a picked image while the read-storage permission request (code 201) is pending, so
     * onRequestPermissionsResult can start the crop.
     */
    private var cropImageUri: Uri? = null
    val presenter: VehicleColorPresenter = VehicleColorPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_color)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This dialog is closed by showColors on success or showError on failure.
        showProgressDialog()
        presenter.fetchColors()
        setupViews()
    }

    private fun setupViews() {
        findViewById<RecyclerView>(R.id.recyclerViewColor).layoutManager = GridLayoutManager(this, 5)
        findViewById<RecyclerView>(R.id.recyclerViewColor).isNestedScrollingEnabled = false
        findViewById<AppCompatImageView>(R.id.imageViewPhoto).setOnClickListener {
            // With no URI the crop library first lets the user choose an image, and the result
            // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE; crops are square and requested at
            // 400 by 400.
            CropImage.activity()
                    .setRequestedSize(400, 400)
                    .setAspectRatio(1, 1)
                    .start(this)
        }
        findViewById<CardView>(R.id.cardViewSubmit).setOnClickListener {
            if (selectedColor != null) {
                showProgressDialog()
                // The starting activity must supply VEHICLE_TYPE, MAKE, MODEL and YEAR; YEAR is a
                // string parsed to Int, and MAKE and MODEL must carry non-null make and model
                // values.
                presenter.saveVehicle(intent.getStringExtra("VEHICLE_TYPE"),
                        intent.getParcelableExtra<VehicleMake>("MAKE").make!!,
                        intent.getParcelableExtra<VehicleModel>("MODEL").model!!,
                        intent.getStringExtra("YEAR").toInt(), selectedColor!!, selectedBitmap)
            } else {
                DorvetiaUtils.showToast(getString(R.string.please_select_ypur_vehicle_color), this)
            }
        }
    }

    /**
     * Shared by the request-200 path and by a granted storage permission, with the same square 400
     * by 400 settings as the photo click.
     */
    private fun startCrop(imageUri: Uri) {
        CropImage.activity(imageUri)
                .setRequestedSize(400, 400)
                .setAspectRatio(1, 1)
                .start(this)
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    override fun onColorSelected(item: Any) {
        // The cast requires each item passed in to be a ParseObject.
        selectedColor = item as ParseObject
    }

    override fun showColors(colorList: List<ParseObject>) {
        dismissProgressDialog()
        findViewById<RecyclerView>(R.id.recyclerViewColor).adapter = ColorAdapter(colorList, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 200 brings a picked image that still needs cropping; on Android M and later, an
        // image that needs read permission is parked in cropImageUri while permission is asked
        // for.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cropImageUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            } else {
                startCrop(imageUri)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before checking the result code because both the success and the error branch
            // use it.
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                // The cropped image is decoded into a bitmap for saving, and the same URI fills
                // the preview with its padding removed.
                selectedBitmap = MediaStore.Images.Media.getBitmap(contentResolver, result.uri)
                findViewById<AppCompatImageView>(R.id.imageViewPhoto).setImageURI(result.uri)
                findViewById<AppCompatImageView>(R.id.imageViewPhoto).setPadding(0, 0, 0, 0)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // orEmpty turns a missing error message into an empty toast text instead of null.
                DorvetiaUtils.showToast(result.error.localizedMessage.orEmpty(), this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            // An empty grantResults, as after a cancelled request, counts as a refusal.
            if (cropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(cropImageUri!!)
            } else {
                DorvetiaUtils.showToast("Cancelling, required permissions are not granted", this)
            }
        }
    }

    /**
     * Ends the screen with RESULT_OK and the saved vehicle under the VEHICLE extra for the caller
     * to read.
     */
    override fun returnVehicle(vehicle: ParseObject) {
        dismissProgressDialog()
        val returnIntent = Intent()
        returnIntent.putExtra("VEHICLE", vehicle)
        setResult(RESULT_OK, returnIntent)
        finish()
    }
}
