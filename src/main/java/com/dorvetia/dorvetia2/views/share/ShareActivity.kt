/*
 * Shows a full-screen share page with the system bars hidden. It fetches the Parse remote config
 * in the background to replace the default share text and to set a label in the stored language.
 * The share button reads `shareUrl` only when tapped, so a tap before the config arrives sends the
 * default. The close control is pushed below the status bar and acts as Back.
 */
package com.dorvetia.dorvetia2.views.share

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseException

class ShareActivity : BaseActivity() {
    /**
     * Text put into the share intent. It starts as a default and is overwritten once the remote
     * config loads.
     */
    var shareUrl="http://www.washapp.example/"

    /**
     * Lays content out behind the status and navigation bars and hides both.
     * `onWindowFocusChanged` reapplies this whenever focus returns.
     */
    private fun hideSystemUi() {
        val decorView = window.decorView

        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    /**
     * Looks up the platform's `status_bar_height` dimension by name. When the identifier is not
     * found, `getIdentifier` gives 0 and this returns 0.
     */
    fun getStatusBarHeight(): Int {
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Hides the bars again after anything that took focus closes, such as the share chooser.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(
            savedInstanceState
        )
        setContentView(R.layout.activity_share)


        // On API 28 and up, lets content extend into the display cutout on short edges, to match
        // the full-screen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }


        // The callback runs after `setContentView`, so the view lookups inside it find the
        // inflated layout.
        ParseConfig.getInBackground(object:ConfigCallback{
            override fun done(config:ParseConfig?, ex:ParseException?){
                if (ex == null && config != null) {
                    try {
                        shareUrl = config.getString("shareContentAndroid")


                        // Only a stored "en" picks the English label. If `preferences` is null,
                        // the comparison is null == "en", which is false, so the Arabic label is
                        // used.
                        if (preferences?.getString(AppConfig.PrefKeys.languageKey(),"en")=="en"){
                            findViewById<DorvetiaTextView>(R.id.textViewService).text = config.getString("shareLabelEn")
                        }
                        else{
                            findViewById<DorvetiaTextView>(R.id.textViewService).text = config.getString("shareLabelAr")

                        }

                    }

                    catch (ex: Exception){ex.printStackTrace()}

                }
            }
        })
        findViewById<DorvetiaButton>(R.id.buttonShare).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Plain-text `ACTION_SEND` carrying whatever `shareUrl` holds at this moment.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareUrl)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, "Share via"))

            }
        })

        // The layout runs under the status bar, so the close view's top margin is set to the bar's
        // height to keep it visible.
        val lp = findViewById<DorvetiaTextView>(R.id.textViewClose).layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = getStatusBarHeight()
        findViewById<DorvetiaTextView>(R.id.textViewClose).setLayoutParams(lp);

        findViewById<DorvetiaTextView>(R.id.textViewClose).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

    }
}
