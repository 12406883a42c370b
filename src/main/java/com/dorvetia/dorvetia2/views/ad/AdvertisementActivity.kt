/*
 * Shows a full-screen advertisement image passed in as a Parse object and counts the view on the
 * server. onCreate reads the "DATA" extra into adObject. setupAdView then loads the image with
 * Picasso and makes every tappable area close the screen, and incrementAdCount bumps a counter in
 * the background. The slide-up enter animation in onStart pairs with the slide-down exit in
 * onBackPressed, and immersive mode is reapplied whenever the window gains focus.
 */
package com.dorvetia.dorvetia2.views.ad

import android.os.Bundle
import android.view.View
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig

class AdvertisementActivity : androidx.appcompat.app.AppCompatActivity() {


    private var adObject: com.parse.ParseObject? = null

    private fun setImmersiveMode() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Skipped when the current user's userType is "a". Otherwise it fetches the Company record
     * whose objectId equals the ad's own objectId, and AdCountCallback does the increment.
     */
    private fun incrementAdCount() {
        if (com.parse.ParseUser.getCurrentUser().getString("userType") != "a") {
            val query = com.parse.ParseQuery.getQuery<com.parse.ParseObject>("Company")
            query.getInBackground(adObject?.objectId, AdCountCallback)
        }
    }

    private fun setupAdView() {
        val isEnglish = AppConfig.getLanguage() == "en"
        // The "adAr" image is used only when the language is not "en" and that file exists. For
        // example, language "ar" with no adAr file falls back to "ad".
        if (!isEnglish && adObject?.getParseFile("adAr") != null) {
            com.squareup.picasso.Picasso.get().load(adObject?.getParseFile("adAr")?.url).into(findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.imageViewAd))
        } else {
            com.squareup.picasso.Picasso.get().load(adObject?.getParseFile("ad")?.url).into(findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.imageViewAd))
        }

        // All three areas close the screen through onBackPressed, so the exit animation is always
        // applied.
        findViewById<com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView>(R.id.textViewClose).setOnClickListener { onBackPressed() }
        findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.imageViewAd).setOnClickListener { onBackPressed() }
        findViewById<android.widget.LinearLayout>(R.id.linearLayoutAd).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advertisement)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        adObject = intent.getParcelableExtra("DATA")
        setupAdView()
        incrementAdCount()
    }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplying on every focus gain hides the system bars again after the window comes back
        // into focus.
        if (hasFocus) setImmersiveMode()
    }


    private object AdCountCallback : com.parse.GetCallback<com.parse.ParseObject> {
        override fun done(parseObject: com.parse.ParseObject?, e: com.parse.ParseException?) {
            // Errors are ignored, so a failed fetch leaves the count unchanged. The increment is
            // saved without waiting for the result.
            if (e == null) {
                parseObject!!.increment("adCount")
                parseObject.saveInBackground()
            }
        }

    }
}
