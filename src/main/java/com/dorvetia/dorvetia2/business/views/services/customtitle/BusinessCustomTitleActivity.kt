/*
 * Lets the user edit the English and Arabic titles of an offer passed in as the OFFER extra, then
 * returns the saved offer to the caller. onCreate reads the offer, and populateFields fills the
 * two text fields from its title and titleAr and wires the save button. A save writes both fields
 * back into the offer and saves it in the background. On success it hands back the offer together
 * with the POS extra this screen was started with.
 */
package com.dorvetia.dorvetia2.business.views.services.customtitle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_custom_title.*

class BusinessCustomTitleActivity : BaseActivity() {

    // Null when the intent carries no OFFER extra, and the ?. calls then skip both the fill and
    // the save.
    var offer: ParseObject? = null
        private set

    private fun populateFields() {
        if (offer?.getString("title") != null) editTextTitleEnglish.setText(offer?.getString("title"))
        if (offer?.getString("titleAr") != null) editTextTitleArabic.setText(offer?.getString("titleAr"))
        buttonSave.setOnClickListener {
            showProgressDialog()
            offer?.put("title", editTextTitleEnglish.text.toString())
            offer?.put("titleAr", editTextTitleArabic.text.toString())
            // The result is set and the screen closed inside the save callback; a failed save is
            // told and the screen stays.
            offer?.saveInBackground {
                dismissProgressDialog()
                if (it != null) {
                    DorvetiaUtils.showMessage(it.localizedMessage, this)
                    return@saveInBackground
                }
                val intent = Intent()
                intent.putExtra("OFFER", offer)
                intent.putExtra("POS", getIntent().getIntExtra("POS", 0))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_title)
        setSupportActionBar(toolbar)
        title = ""
        offer = intent.getParcelableExtra("OFFER")
        populateFields()
    }
}
