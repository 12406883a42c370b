/*
 * Shows an offer's English and Arabic detail text for editing and writes both back to the server.
 * onCreate reads the ParseObject from the "OFFER" extra before setupForm fills the two fields from
 * it. Saving puts both fields into the offer and saves it in the background. On success it returns
 * the updated offer with the caller's "POS" index as the result.
 */
package com.dorvetia.dorvetia2.business.views.services.additionaldescription

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject
import java.util.HashMap

class BusinessAdditionalDescriptionActivity : BaseActivity() {
    /**
     * Map from view id to looked-up view, created on first use by findCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set once in onCreate from the "OFFER" extra; other code can read it but only this class
     * writes it. If the extra is missing it stays null, and every ?. call on it is skipped, so the
     * fields stay empty.
     */
    var offer: ParseObject? = null
        private set

    private fun setupForm() {
        // Each field is filled only when its key holds a string, so a missing value leaves the
        // field with its layout text.
        if(offer?.getString("details") != null) {
            (this.findCachedView(R.id.editTextAdditionalDescriptionEnglish) as DorvetiaEditText).setText(offer?.getString("details"))
        }
        if(offer?.getString("detailsAr") != null) {
            (this.findCachedView(R.id.editTextAdditionalDescriptionArabic) as DorvetiaEditText).setText(offer?.getString("detailsAr"))
        }

        (this.findCachedView(R.id.textViewSave) as DorvetiaTextView).setOnClickListener {
            showProgressDialog()
            // Both fields are written on every save, even if unchanged; an empty field stores an
            // empty string rather than removing the key.
            offer?.put("details", (this.findCachedView(R.id.editTextAdditionalDescriptionEnglish) as DorvetiaEditText).text.toString())
            offer?.put("detailsAr", (this.findCachedView(R.id.editTextAdditionalDescriptionArabic) as DorvetiaEditText).text.toString())
            // The result is set and the screen closed only inside the save callback, so the caller
            // receives the offer with the new details. A failed save is told and the screen stays.
            offer?.saveInBackground {
                this.dismissProgressDialog()
                if (it != null) {
                    DorvetiaUtils.showMessage(it.localizedMessage, this)
                    return@saveInBackground
                }
                val intent = Intent()
                intent.putExtra("OFFER", offer)
                // "POS" is passed back unchanged so the caller can tell which list row the offer
                // came from; 0 is used when the caller sent none.
                intent.putExtra("POS", this.intent.getIntExtra("POS", 0))
                this.setResult(Activity.RESULT_OK, intent)
                this.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_description)

        setSupportActionBar(this.findCachedView(R.id.toolbar) as Toolbar)
        title = ""
        // Must run before setupForm, which reads offer to fill the fields.
        offer = intent.getParcelableExtra("OFFER")
        setupForm()
    }

    // Looks up a view by id once and caches it for later calls.
    public fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A view that findViewById returned as null is stored as null, so it is looked up again on
        // the next call, because a null entry and a missing one look the same here.
        var view: View? = viewCache!!.get(viewId)
        if (view == null) {
            view = findViewById(viewId)
            viewCache!!.put(viewId, view);
        }
        return view
    }
}
