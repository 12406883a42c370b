/*
 * Lists the business's services so each can be hidden or shown for one time slot, then saves the
 * change. onCreate reads the time slot and a time value from the launching intent, wires the list,
 * and asks ServicesPresenter for the services, which come back through onServicesLoaded. When the
 * adapter reports a new hidden-offer list through onHiddenOffersChanged, that list is stored on
 * the shared time slot object and saved via the presenter. Leaving the screen returns that same
 * object to the caller.
 */
package com.dorvetia.dorvetia2.business.views.services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.services.category.CategoryView
import com.dorvetia.dorvetia2.business.views.services.category.ServicesPresenter
import com.dorvetia.dorvetia2.business.views.services.category.ServicesView
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_disable_availability_specific_time.*

/**
 * An activity that shows services with options to disable/enable them for specific
 * timeslot
 */
class BusinessDisableAvailabilitySpecificTimeActivity : BaseActivity(),
    CategoryView,
    ServicesView {
    private val presenter = ServicesPresenter(this)
    private val services: java.util.ArrayList<ParseObject> = java.util.ArrayList()
    // Starts as the time slot's own list, or as a new empty list when the slot has none, so the
    // adapter is never built with null.
    private var hiddenOffers: java.util.ArrayList<String>? = null
    private var timeSlots: TimeSlotsFirebase? = null
    // Stays -1 when the intent carries no TIME extra.
    private var selectedTime: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_disable_availability_specific_time)

        setSupportActionBar(toolbarBusiness)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        timeSlots = intent.getSerializableExtra("TIMESLOT") as TimeSlotsFirebase
        this.hiddenOffers = this.timeSlots?.hiddenOffers
        if (hiddenOffers == null) {
            hiddenOffers = java.util.ArrayList()
        }
        selectedTime = intent.getIntExtra("TIME", -1)
        // Must run after hiddenOffers and selectedTime are read, since the adapter is built with
        // their values.
        setupServicesList()
        showProgressDialog()
        presenter.loadServices()
    }

    private fun setupServicesList() {
        recyclerViewServices.layoutManager = LinearLayoutManager(this)
        recyclerViewServices.adapter = ServicesAdapter(services, hiddenOffers, selectedTime, this)
    }

    override fun onServicesLoaded(servicesList: List<ParseObject>) {
        dismissProgressDialog()
        // The list handed to the adapter is refilled in place rather than replaced, and then the
        // adapter is notified.
        services.clear()
        services.addAll(servicesList)
        recyclerViewServices.adapter?.notifyDataSetChanged()
    }

    override fun onError(msg: String) {
        // An error only dismisses the dialog and shows no message, so the list stays empty.
        dismissProgressDialog()
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Hands the time slot, with any hidden offers saved through onHiddenOffersChanged, back to
        // the caller as the result.
        intent.putExtra("TIMESLOT", timeSlots)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onHiddenOffersChanged(hiddenOffers: ArrayList<String>) {
        this.timeSlots?.hiddenOffers = hiddenOffers
        showProgressDialog()
        presenter.saveTimeSlots(timeSlots!!)
    }

    override fun onTimeSlotsSaved(timeSlotsFirebase: TimeSlotsFirebase) {
        dismissProgressDialog()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
