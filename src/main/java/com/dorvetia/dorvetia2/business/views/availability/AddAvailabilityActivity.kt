/*
 * Edits the time-slot capacity of the company's availability for a selected date and lets orders
 * be added against it. onCreate reads the "DATE" and optional "ORDERS" extras, sets up the lists
 * and asks AddAvailabilityPresenter for the slots. onTimeSlotsLoaded then builds
 * AvailabilityAdapter, falling back to a zero-capacity slot set when none exists. Row actions from
 * the adapter start two flows. One goes to the disable screen, whose result replaces the slots.
 * The other goes from vehicle type to order service, and its result appends an order. hasChanges
 * decides whether leaving asks to save first, and closeWithoutAsking clears it to leave directly.
 */
package com.dorvetia.dorvetia2.business.views.availability

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.addorder.AddOrderServiceActivity
import com.dorvetia.dorvetia2.business.views.services.BusinessDisableAvailabilitySpecificTimeActivity
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.vehicle.vehicletype.VehicleTypeActivity
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_add_availability.*
import java.util.Date

class AddAvailabilityActivity : BaseActivity(), AddAvailabilityView, AvailabilityAdapter.Listener{

    /**
     * In this code it only ever holds one date, added in onCreate, and index 0 drives the title,
     * the load and the fallback slots.
     */
    var selectedDates = ArrayList<Date>()
    val presenter = AddAvailabilityPresenter(this)

    /**
     * Stays null until onTimeSlotsLoaded runs, and the save paths use it with !!.
     */
    var timeSlots: TimeSlotsFirebase? = null

    /**
     * Null when no "ORDERS" extra was passed.
     */
    private var orders: ArrayList<ParseObject>? = null

    private fun setupViews() {
        textViewTitle.text = DorvetiaUtils.dateFormat().format(selectedDates[0])

        recyclerViewDays.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerViewDays.adapter = DaysAdapter(selectedDates)

        // A missing "POSITION" reads as 0 and leaves the days list unscrolled. Above 3, the list
        // scrolls to two before it, so 5 scrolls to 3.
        if(intent.getIntExtra("POSITION", 0) > 3) {
            recyclerViewDays.scrollToPosition(intent.getIntExtra("POSITION", 0) - 2)
        }

        // The adapter is attached later, in onTimeSlotsLoaded, once slots exist.
        recyclerViewAvailability.layoutManager = LinearLayoutManager(this)
    }

    override fun onTimeSlotsLoaded(timeSlots: TimeSlotsFirebase?) {
        dismissProgressDialog()

        this.timeSlots = timeSlots

        if (timeSlots == null) {
            // A missing slot set becomes a new one for the current user's company and the first
            // selected date, with 24 zero capacity entries and empty collections.
            this.timeSlots = TimeSlotsFirebase(
                arrayListOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                ParseUser.getCurrentUser().getParseObject("companyObj")!!.objectId,
                selectedDates[0],
                ArrayList(),
                ArrayList(),
                HashMap()
            )
        }

        // Built on this.timeSlots rather than the parameter, so the fallback is used when nothing
        // was loaded.
        recyclerViewAvailability.adapter = AvailabilityAdapter(this.timeSlots!!, orders,this)
    }

    override fun openDisableAvailability(time: Int) {
        val intent = Intent(this, BusinessDisableAvailabilitySpecificTimeActivity::class.java)

        // The slots go out as an extra, and the screen returns an updated object under the same
        // key.
        intent.putExtra("TIMESLOT", timeSlots)
        intent.putExtra("TIME", time)
        startActivityForResult(intent, AppConfig.disableAvailabilityRequestCode())
    }

    override fun openVehicleTypeScreen(time: Int) {
        val intent = Intent(this, VehicleTypeActivity::class.java)

        intent.putExtra("TIMESLOT", timeSlots)
        intent.putExtra("TIME", time)
        // The request code is also passed as an extra, alongside being used for the result.
        intent.putExtra("requestCode", AppConfig.vehicleTypeRequestCode)
        startActivityForResult(intent, AppConfig.vehicleTypeRequestCode)
    }

    /**
     * In this code it is set only by the clear action and reset only by closeWithoutAsking.
     */
    var hasChanges = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == AppConfig.disableAvailabilityRequestCode() && resultCode == Activity.RESULT_OK -> {
                timeSlots = data!!.getSerializableExtra("TIMESLOT") as TimeSlotsFirebase

                // The returned slots are a different object, so the adapter is rebuilt around them
                // instead of just being notified.
                recyclerViewAvailability.adapter = AvailabilityAdapter(timeSlots!!, orders,this)
            }

            requestCode == AppConfig.vehicleTypeRequestCode && resultCode == Activity.RESULT_OK -> {
                val intent = Intent(this, AddOrderServiceActivity::class.java)

                // Every extra from the vehicle-type result is forwarded unchanged, and the
                // resulting order comes back under addOrderRequestCode.
                intent.putExtras(data?.extras!!)
                startActivityForResult(intent, AppConfig.addOrderRequestCode())
            }

            requestCode == AppConfig.addOrderRequestCode() && resultCode == Activity.RESULT_OK -> {
                // orders is null when no "ORDERS" extra was passed, so the list is created when
                // the first order is added, and the adapter, which holds the old null, is rebuilt
                // around it.
                if (orders == null) {
                    orders = ArrayList()
                    recyclerViewAvailability.adapter = timeSlots?.let { AvailabilityAdapter(it, orders, this) }
                }

                // The adapter shares this list, so appending and notifying shows the new order.
                orders!!.add(data!!.getParcelableExtra("ORDER"))
                recyclerViewAvailability.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onBackPressed() {
        if (hasChanges) {
            // "Yes" saves through the presenter, while "No" goes through closeWithoutAsking to
            // leave without saving.
            DorvetiaUtils.showConfirmDialog(this,
                getString(R.string.save_changes), getString(R.string.do_you_want_to_save_the_changes), getString(android.R.string.yes), getString(android.R.string.no), object : DialogCallback {
                override fun onConfirm() {
                    super.onConfirm()
                    showProgressDialog()
                    presenter.saveAvailability(selectedDates, timeSlots!!)
                }

                override fun onCancel() {
                    super.onCancel()
                    closeWithoutAsking()
                }
            })
        }

        else {
            // Without changes the screen closes immediately.
            finish()
        }

    }

    override fun closeWithoutAsking() {
        // Leave without asking to save again
        hasChanges = false
        // With hasChanges now false, this call takes the finish branch instead of asking again.
        onBackPressed()
        // Clears any progress dialog still showing from a save that ended here.
        dismissProgressDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_availability)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a "DATE" extra, DorvetiaUtils.getCurrentDate() is used.
        selectedDates.add(Date(intent.getLongExtra("DATE", DorvetiaUtils.getCurrentDate().time)))
        // Stays null when the extra is absent.
        orders = intent.getParcelableArrayListExtra<ParseObject>("ORDERS")

        setupViews()
        showProgressDialog()
        // The progress dialog is dismissed when onTimeSlotsLoaded runs.
        presenter.loadTimeSlots(selectedDates[0])
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_availability, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            android.R.id.home -> onBackPressed()


            R.id.action_save -> {
                showProgressDialog()
                // The menu save skips the confirmation and always sends the current slots.
                presenter.saveAvailability(selectedDates, timeSlots!!)
            }

            R.id.action_clear -> {
                // Cleared slots are asked to be saved on leaving. The refresh below runs even when
                // no slots are loaded.
                if (timeSlots != null) {
                // Zeroes every capacity entry on the slot object the adapter already holds, so
                // notifying is enough to show it.
                timeSlots!!.setCapacity(arrayListOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
                hasChanges = true
                }
                recyclerViewAvailability.adapter?.notifyDataSetChanged()
            }
        }

        // The superclass is always called after the item is handled.
        return super.onOptionsItemSelected(item)
    }
}
