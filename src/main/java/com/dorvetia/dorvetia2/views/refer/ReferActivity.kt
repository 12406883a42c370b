/*
 * Builds a referral dynamic link with Firebase, shortens it and hands the short link to the system
 * share sheet. onCreate sets up the toolbar and attaches one shared click listener to the share
 * button. All link work happens inside that listener on each tap. Shortening is asynchronous, so
 * the chooser appears only after the shortening request succeeds.
 */
package com.dorvetia.dorvetia2.views.refer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.component1
import com.google.firebase.dynamiclinks.ktx.component2
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase

class ReferActivity : BaseActivity() {


    private fun setupShareButton() {
        findViewById<DorvetiaButton>(R.id.buttonShare).setOnClickListener(ReferInviteClickListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupShareButton()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A singleton object that holds no reference to the activity. It reaches a Context through the
     * clicked view and keeps no state between taps.
     */
    object ReferInviteClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val dynamicLink = Firebase.dynamicLinks.dynamicLink {
                link = Uri.parse("https://www.shop.example/")
                domainUriPrefix = "https://links.shop.example"
                // Android App Information
                androidParameters { }
                iosParameters("com.example.shop") { }
            }
            // The URI of the long link becomes the input of the shortening request below.
            val dynamicLinkUri = dynamicLink.uri
            Firebase.dynamicLinks.shortLinkAsync {
                longLink = dynamicLinkUri
            }.addOnSuccessListener { (shortLink, flowChartLink) ->
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                // A null title lets the system chooser use its default heading.
                v.context.startActivity(Intent.createChooser(sendIntent, null))
            }.addOnFailureListener {
                // On failure only a log line is written; the user sees no message and no chooser.
                Log.e("TAG", "Error")
            }
        }

    }
}
