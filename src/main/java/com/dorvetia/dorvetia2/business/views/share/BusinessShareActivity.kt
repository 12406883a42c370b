/*
 * Shows a pageable set of share items loaded by SharePresenter and shares a screenshot of the
 * current page, with its caption, through the system chooser. onCreate sizes and wires the share
 * button, shows a progress dialog, starts the load and registers for pull-back callbacks, and the
 * presenter then answers with showShareList or showError. showShareList stores the list, fills the
 * ViewPager, keeps the note text in step as pages scroll and reveals the share button. A share
 * captures the screenshot view as a bitmap, stores it in the device image gallery, sends it with
 * the current item's caption and reports the item to the presenter.
 */
package com.dorvetia.dorvetia2.business.views.share

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import java.io.ByteArrayOutputStream
import kotlinx.android.synthetic.main.activity_business_share.*
import ooo.oxo.library.widget.PullBackLayout

/**
 * onPullComplete closes the screen through onBackPressed, so its exit animation also plays.
 */
class BusinessShareActivity : BaseActivity(), ShareView, PullBackLayout.Callback {

    var presenter: SharePresenter = SharePresenter(this)
        private set

    private fun setupShareButton() {
        // The screenshot area is made as tall as the screen is wide, so the capture comes out
        // square when the view spans the screen width.
        val frameLayoutParams = screenShot.layoutParams
        frameLayoutParams.height = DorvetiaUtils.getScreenWidth()
        screenShot.layoutParams = frameLayoutParams

        buttonShare.setOnClickListener {
            // From Android 8.0 (API 26) the share goes ahead without asking, while below that it
            // first needs the write-storage permission, whose answer comes back in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showProgressDialog()
                // captureView hands the bitmap to this callback, and the dialog is dismissed
                // there, before the image is stored.
                DorvetiaUtils.captureView(screenShot, this) { bitmap ->
                    dismissProgressDialog()
                    try {
                        val bytes = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                        // insertImage returns a content URI string for the new image, or null when
                        // it fails. Any failure from here to the chooser is told, and the share is
                        // then not reported.
                        val path = MediaStore.Images.Media.insertImage(
                                contentResolver, bitmap, "Title", null)
                        val uri = Uri.parse(path)
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "image/jpeg"
                        // The caption and the item reported below both come from the page showing
                        // at that moment; if the list has not arrived, shareList!! throws and the
                        // catch shows the failure message.
                        intent.putExtra(Intent.EXTRA_TEXT, shareList!![viewPager.currentItem].getString("caption"))
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        startActivity(Intent.createChooser(intent, "Share"))
                        presenter.onItemShared(shareList!![viewPager.currentItem])
                    } catch (e: Exception) {
                        e.printStackTrace()
                        DorvetiaUtils.showMessage(getString(R.string.business_share_failed), this)
                    }

                }
            } else {
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // No capture is made now; a grant makes onRequestPermissionsResult click the
                    // button again, and the click then takes the else path below.
                    ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), AppConfig.writeStorageRequestCode)
                } else {
                    showProgressDialog()
                    DorvetiaUtils.captureView(screenShot, this) { bitmap ->
                        dismissProgressDialog()
                        try {
                            val bytes = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                            val path = MediaStore.Images.Media.insertImage(
                                    contentResolver, bitmap, "Title", null)
                            val uri = Uri.parse(path)
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "image/jpeg"
                            intent.putExtra(Intent.EXTRA_TEXT, shareList!![viewPager.currentItem].getString("caption"))
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            startActivity(Intent.createChooser(intent, "Share"))
                            presenter.onItemShared(shareList!![viewPager.currentItem])
                        } catch (e: Exception) {
                            e.printStackTrace()
                            DorvetiaUtils.showMessage(getString(R.string.business_share_failed), this)
                        }

                    }
                }
            }
        }
    }

    var shareList: ArrayList<ParseObject>? = null
        private set

    override fun showShareList(shareList: List<ParseObject>) {
        if (shareList.isEmpty())
            finish()
        // The cast needs the presenter to pass an ArrayList, and any other List type throws
        // ClassCastException here.
        this.shareList = shareList as ArrayList<ParseObject>
        dismissProgressDialog()
        viewPager.adapter = SharePagerAdapter(shareList)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // onPageScrolled reports the first page being shown, so the note follows that page
                // during a swipe and ends on the settled one.
                textViewDetails.text = shareList[position].getString("note")
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        buttonShare.visibility = View.VISIBLE
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit animation, so the screen slides down while the one beneath
        // stays still.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_share)
        setupShareButton()
        showProgressDialog()
        presenter.loadShareList()
        pullBackLayout.setCallback(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of this screen's storage request retries the share, and a denial or an
        // empty result from a cancelled request leaves things as they are.
        if (requestCode == AppConfig.writeStorageRequestCode && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            buttonShare.performClick()
    }

    override fun onStart() {
        super.onStart()
        // Slides the screen in from below while the previous one stays still.
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }

    override fun onPull(scale: Float) {
    }

    override fun onPullStart() {
    }

    override fun onPullComplete() {
        onBackPressed()
    }

    override fun onPullCancel() {

    }
}
