/*
 * Creates or edits one add-on record: English and Arabic titles and details, a maximum quantity
 * and four prices by vehicle type. When the "ADD_ON" extra is present, its values fill the fields.
 * Otherwise the first save builds a new "Extra" object for the current company with fixed
 * defaults. The save item checks the required fields, writes every field into the object and saves
 * it in the background. On success it returns the object under "ADD_ON" with RESULT_OK; on failure
 * it shows the error and the screen stays open.
 */
package com.dorvetia.dorvetia2.business.views.services.addons.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.parse.ParseObject
import java.util.HashMap

class BusinessAddAdOnsActivity : BaseActivity() {

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Null until an existing add-on is passed in or the first save creates one. After a failed
     * first save it keeps the new object, so a retry reuses it instead of making another.
     */
    var addOn: ParseObject? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_add_ad_ons)
        setSupportActionBar(this.findCachedView(R.id.toolbar) as Toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Without the extra, the fields keep their layout defaults and the screen works in create
        // mode.
        if(intent.hasExtra("ADD_ON")) {
            addOn = intent.getParcelableExtra("ADD_ON")
            populateFields()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            android.R.id.home -> {
                // Leaving this way sets no result. The add-ons list, which reloads only on
                // RESULT_OK, therefore stays as it was.
                onBackPressed()
            }
            R.id.action_save -> {
                saveAddOn()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Numbers are shown with toString, so a stored price of 15 shows as "15.0" and a quantity of 3
     * shows as "3".
     */
    private fun populateFields() {
        (this.findCachedView(R.id.editTextAddOnTitleEn) as DorvetiaEditText).setText(addOn?.getString("titleEn"))
        (this.findCachedView(R.id.editTextAddOnTitleAr) as DorvetiaEditText).setText(addOn?.getString("titleAr"))
        (this.findCachedView(R.id.editTextAddOnDescriptionEn) as DorvetiaEditText).setText(addOn?.getString("detailsEn"))
        (this.findCachedView(R.id.editTextAddOnDescriptionAr) as DorvetiaEditText).setText(addOn?.getString("detailsAr"))
        (this.findCachedView(R.id.editTextQty) as DorvetiaEditText).setText(addOn?.getInt("maxQuantity").toString())
        (this.findCachedView(R.id.editTextPriceSedan) as DorvetiaEditText).setText(addOn?.getDouble("priceSedan").toString())
        (this.findCachedView(R.id.editTextPriceCuv) as DorvetiaEditText).setText(addOn?.getDouble("priceCuv").toString())
        (this.findCachedView(R.id.editTextPriceSuv) as DorvetiaEditText).setText(addOn?.getDouble("priceSuv").toString())
        (this.findCachedView(R.id.editTextPriceMotorcycle) as DorvetiaEditText).setText(addOn?.getDouble("priceMotorcycle").toString())
    }

    /**
     * Checks run in the order English title, Arabic title, quantity, and stop at the first empty
     * one; both title checks show the same message. Nothing on the object changes until all three
     * pass.
     */
    private fun saveAddOn() {
        val titleEn = (this.findCachedView(R.id.editTextAddOnTitleEn) as DorvetiaEditText).text.toString()
        if(titleEn.isEmpty()) {
            DorvetiaUtils.showToast(this.getString(R.string.enter_add_on_title), this)
            return
        }
        val titleAr = (this.findCachedView(R.id.editTextAddOnTitleAr) as DorvetiaEditText).text.toString()
        if(titleAr.isEmpty()) {
            DorvetiaUtils.showToast(this.getString(R.string.enter_add_on_title), this)
            return
        }
        val quantity = (this.findCachedView(R.id.editTextQty) as DorvetiaEditText).text.toString()
        if(quantity.isEmpty()) {
            DorvetiaUtils.showToast(this.getString(R.string.enter_the_maximum_quantity), this)
            return
        }

        // Dismissed in the save callback, whatever the outcome.
        showProgressDialog()
        if(addOn == null) {
            // New add-ons get fixed defaults: commission 0.2, sortNumber 0 and enabled. These are
            // set only at creation, so editing keeps whatever values already exist.
            // AppConfig.currentCompany() must be non-null here.
            addOn = ParseObject("Extra")
            addOn?.put("companyObj", AppConfig.currentCompany()!!)
            addOn?.put("commission", 0.2)
            addOn?.put("sortNumber", 0)
            addOn?.put("isEnabled", true)
        }
        addOn?.put("titleEn", titleEn)
        addOn?.put("titleAr", titleAr)
        addOn?.put("detailsEn", (this.findCachedView(R.id.editTextAddOnDescriptionEn) as DorvetiaEditText).text.toString())
        addOn?.put("detailsAr", (this.findCachedView(R.id.editTextAddOnDescriptionAr) as DorvetiaEditText).text.toString())
        if(quantity != null && quantity.isNotEmpty()) {
            // The quantity text is turned into an Int, so it must hold a whole number such as "3".
            addOn?.put("maxQuantity", quantity.toInt())
        } else {
            addOn?.put("maxQuantity", 1)
        }

        // Each price is stored as a number, and an empty price field stores 0. For example, an
        // add-on with only a sedan price of "25" saves 25.0 for sedan and 0 for the other three.
        val priceSedan = (this.findCachedView(R.id.editTextPriceSedan) as DorvetiaEditText).text.toString()
        if(priceSedan != null && priceSedan.isNotEmpty()) {
            addOn?.put("priceSedan", priceSedan.toDouble())
        } else {
            addOn?.put("priceSedan", 0.0)
        }
        val priceCuv = (this.findCachedView(R.id.editTextPriceCuv) as DorvetiaEditText).text.toString()
        if(priceCuv != null && priceCuv.isNotEmpty()) {
            addOn?.put("priceCuv", priceCuv.toDouble())
        } else {
            addOn?.put("priceCuv", 0.0)
        }
        val priceSuv = (this.findCachedView(R.id.editTextPriceSuv) as DorvetiaEditText).text.toString()
        if(priceSuv != null && priceSuv.isNotEmpty()) {
            addOn?.put("priceSuv", priceSuv.toDouble())
        } else {
            addOn?.put("priceSuv", 0.0)
        }
        val priceMotorcycle = (this.findCachedView(R.id.editTextPriceMotorcycle) as DorvetiaEditText).text.toString()
        if(priceMotorcycle != null && priceMotorcycle.isNotEmpty()) {
            addOn?.put("priceMotorcycle", priceMotorcycle.toDouble())
        } else {
            addOn?.put("priceMotorcycle", 0)
        }

        // Every field was written to the object before this call, so the saved record and the
        // returned extra carry the same values.
        addOn?.saveInBackground { e ->
            dismissProgressDialog()
            if(e == null) {
                val intent = Intent()
                // The add-ons list reloads from the server on RESULT_OK and does not read this
                // extra.
                intent.putExtra("ADD_ON", addOn)
                this.setResult(Activity.RESULT_OK, intent)
                this.finish()
            } else {
                DorvetiaUtils.showToast(e.localizedMessage, this)
            }
        }
    }

    // Looks up a view by id once and caches it for later calls.
    public fun findCachedView(viewId: Int): View? {
        // The map is created on the first lookup; null results are stored too and looked up again
        // later.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!!.get(viewId)
        if (view == null) {
            view = findViewById(viewId)
            viewCache!!.put(viewId, view);
        }
        return view
    }
}
