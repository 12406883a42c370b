/*
 * Shows a full-screen pager of the image strings from the "IMAGES" extra, opening at "POSITION"
 * and with an optional "TITLE". The screen slides up from below when it starts and slides down
 * when back is pressed. A completed pull on the PullBackLayout, the close button and the back key
 * all go through onBackPressed, so they share the exit animation. Views come from findViewCached,
 * which stores each view it finds.
 */
package com.dorvetia.dorvetia2.views.company.images

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.utils.customviews.ViewPagerFixed

import ooo.oxo.library.widget.PullBackLayout

class ImageSliderActivity: AppCompatActivity(), PullBackLayout.Callback {
    /**
     * This is the only pull callback that acts; the other three return at once.
     */
    override fun onPullComplete() {
        onBackPressed()
    }

    override fun onPullStart() {
        return
    }

    override fun onPullCancel() {
        return
    }

    override fun onPull(fraction: Float) {
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        setupViews()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the slide-up also plays when the screen is shown again.
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }

    override fun onBackPressed() {
        // The transition is set after super.onBackPressed so that it applies to this activity's
        // exit.
        super.onBackPressed()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    private fun setupViews() {
        (findViewCached(R.id.pullBackLayout) as PullBackLayout).setCallback(this)

        val images: List<String> = intent.getStringArrayListExtra("IMAGES")
        val position: Int = this.intent.getIntExtra("POSITION", 0)

        val container: ViewPagerFixed = findViewCached(R.id.viewPager) as ViewPagerFixed
        container.adapter = ImagePagerAdapter(this, images)
        // With no "POSITION" extra the default 0 opens the first image.
        container.currentItem = position

        (findViewCached(R.id.buttonClose) as DorvetiaButton).setOnClickListener {
            onBackPressed()
        }
        // Push the close button below the status bar
        val buttonClose: Button = findViewCached(R.id.buttonClose) as DorvetiaButton
        (buttonClose.layoutParams as ViewGroup.MarginLayoutParams).topMargin = getStatusBarHeight() + 10

        // Without a "TITLE" extra the text view keeps what the layout gives it.
        if (intent.hasExtra("TITLE")) {
            var title: TextView = findViewCached(R.id.textViewTitle) as DorvetiaTextView
            title.text = intent.getStringExtra("TITLE")
        }
    }

    /**
     * Returns the system status bar height in pixels, or 0 when the system has no such dimen.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        // If the name is not found the id is 0, so the result stays 0 and the close button margin
        // is just 10 px; a 72 px bar gives 82 px.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private var viewCache: HashMap<Int, View>? = null

    // Looks up a view by id once and keeps it for later calls
    fun findViewCached(id: Int): View? {
        viewCache = viewCache ?: HashMap()
        val viewCache = viewCache!!

        // Only views that are found are stored, so a missing id is searched again each time.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }

}
