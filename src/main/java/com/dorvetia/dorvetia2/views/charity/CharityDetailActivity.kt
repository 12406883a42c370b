/*
 * Shows one charity's title, description, image and icon, all read from a ParseObject passed in
 * the launching intent under "CHARITY". onCreate reads that object first, then picks the English
 * or Arabic fields from the AppConfig language and hands the image and icon URLs to Picasso. Views
 * are reached through findViewCached, which keeps each view it finds in a map created on first
 * use. The toolbar's up arrow leads back through onBackPressed.
 */
package com.dorvetia.dorvetia2.views.charity

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject
import com.squareup.picasso.Picasso

class CharityDetailActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charity_detail)
        this.setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar?)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The text lines below dereference charity, so it must be read before them.
        charity = this.intent?.getParcelableExtra<ParseObject>("CHARITY")

        // An empty title leaves the toolbar blank, since the name has its own text view.
        title = ""
        (findViewCached(R.id.textViewCharityTitle) as DorvetiaTextView).text = if (AppConfig.getLanguage() == "en")
                                                // Any language other than "en" takes the Arabic
                                                // field, so both "ar" and "fr" give titleAr.
                                                charity!!.getString("titleEn")
                                                else charity!!.getString("titleAr")
        (findViewCached(R.id.textViewCharityDetail) as DorvetiaTextView).text = if (AppConfig.getLanguage() == "en")
            charity!!.getString("descriptionEn")
        else charity!!.getString("descriptionAr")

        // The placeholder shows while the image loads and stays if loading fails.
        Picasso.get()
                  .load(charity?.getParseFile("image")?.url)
                  .placeholder(R.drawable.placeholder)
                  .error(R.drawable.placeholder)
                  .into(findViewCached(R.id.imageViewCharityImage) as AppCompatImageView)
        Picasso.get()
                  .load(charity?.getParseFile("icon")?.url)
                  .placeholder(R.drawable.placeholder)
                  .error(R.drawable.placeholder)
                  .into(findViewCached(R.id.imageViewCharityIcon) as AppCompatImageView)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Up is treated as back, and the super call below still runs for every item.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    private var viewCache: HashMap<Int, View>? = null
    private var charity: ParseObject? = null

    // Looks up a view by id once and keeps it for later calls
    fun findViewCached(id: Int): View? {
        // The map is created on the first lookup, not when the activity is built.
        viewCache = viewCache ?: HashMap()
        val viewCache = this.viewCache!!

        // Only views that are found are stored, so an unknown id is searched again on each call.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }
}
