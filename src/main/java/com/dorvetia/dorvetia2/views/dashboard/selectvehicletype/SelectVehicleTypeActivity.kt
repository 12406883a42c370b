/*
 * Shows the user's vehicles in a sticky-header grid list and returns the choice to the caller as
 * an activity result: either a vehicle under "VEHICLE" or only a type string under "VEHICLE_TYPE".
 * onCreate reads the preselected vehicle and type from the launching intent, shows a progress
 * dialog and asks the presenter to load vehicles. The presenter answers through showVehicles or
 * showError, and both of them dismiss the dialog and build a new adapter over the shared vehicles
 * list. A vehicle added through VehicleTypeActivity comes back in onActivityResult and is selected
 * as if tapped. Unless the caller passed FROM = "FREE_WASH", the choice is also written to
 * AppConfig's selected vehicle.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectvehicletype

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.vehicle.vehicletype.VehicleTypeActivity
import com.onesignal.OneSignal
import com.parse.ParseObject
import ooo.oxo.library.widget.PullBackLayout
import org.json.JSONObject

class SelectVehicleTypeActivity : BaseActivity(),
        SelectVehicleTypeView,
        VehicleTypeListener,
        PullBackLayout.Callback {

    /**
     * Preselected vehicle from the launching intent; only showVehicles passes it to the adapter.
     */
    private var selectedVehicle: ParseObject? = null
    private var vehicleType: String? = null

    /**
     * On a load failure the list is still shown with whatever vehicles holds (empty on a first
     * load) and with no preselected vehicle.
     */
    override fun showError(msg: String) {
        try {
            dismissProgressDialog()
            val layoutManager = StickyHeaderGridLayoutManager(1)
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewVehicle)
            recyclerView.layoutManager = layoutManager
            val adapter = VehicleTypeAdapter(vehicles, null, vehicleType, this)
            recyclerView.adapter = adapter

        } catch (e: Exception) {
        }
    }

    /**
     * Only a type comes back, so outside the free-wash flow the stored selected vehicle is
     * cleared, and the caller gets RESULT_OK with "VEHICLE_TYPE" and no vehicle.
     */
    override fun onVehicleTypeChosen(vehicleType: String) {
        // For example, FROM absent or holding any other value clears the stored vehicle, while
        // FROM = "FREE_WASH" leaves it unchanged.
        if (!intent.hasExtra("FROM") || intent.getStringExtra("FROM") != "FREE_WASH")
            AppConfig.setSelectedVehicle(null)

        val returnIntent = Intent()
        returnIntent.putExtra("VEHICLE_TYPE", vehicleType)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * After confirmation the vehicle is soft-deleted by setting isDeleted and saving in the
     * background; the local list and adapter change at once, without waiting for the save.
     */
    override fun confirmDeleteVehicle(vehicle: ParseObject) {
        DorvetiaUtils.showConfirmDialog(this,
                getString(R.string.delete), getString(R.string.are_you_sure), getString(R.string.delete), getString(R.string.cancel),
                object : DialogCallback {
                    override fun onConfirm() {
                        super.onConfirm()
                        val currentVehicle = AppConfig.getSelectedVehicle()

                        // Deleting the vehicle that is currently stored clears it and sets
                        // RESULT_OK with that vehicle's type, so the caller is told even if the
                        // user then backs out without choosing.
                        if (currentVehicle != null && currentVehicle.objectId == vehicle.objectId) {
                            AppConfig.setSelectedVehicle(null)
                            val returnIntent = Intent()
                            returnIntent.putExtra("VEHICLE_TYPE", vehicle.getString("vehicleType"))
                            setResult(Activity.RESULT_OK, returnIntent)
                        }

                        vehicle.put("isDeleted", true)
                        vehicle.saveInBackground()
                        vehicles.remove(vehicle)
                        // The new adapter over the shortened list gets no preselected vehicle.
                        val adapter = VehicleTypeAdapter(vehicles, null, intent?.getStringExtra("VEHICLE_TYPE"), this@SelectVehicleTypeActivity)
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewVehicle)
                        recyclerView.adapter = adapter

                    }


                    override fun onCancel() {
                        super.onCancel()
                    }
                })
    }

    /**
     * The request code is sent both as an extra and as the result key, so onActivityResult can
     * match the reply.
     */
    override fun openVehicleTypePicker() {
        val intent = Intent(this, VehicleTypeActivity::class.java)
        intent.putExtra("requestCode", AppConfig.addVehicleRequestCode)
        startActivityForResult(intent, AppConfig.addVehicleRequestCode)

    }

    /**
     * Pull callbacks that need no action; only onPullComplete does anything.
     */
    override fun onPullStart() {

    }

    override fun onPull(progress: Float) {

    }

    override fun onPullCancel() {

    }


    /**
     * A vehicle returned from the picker goes through onVehicleSelected, so this screen also
     * closes with it as the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.addVehicleRequestCode && resultCode == Activity.RESULT_OK) {
            if (data!!.hasExtra("VEHICLE")) {
                val v = data.getParcelableExtra<ParseObject>("VEHICLE")
                onVehicleSelected(v!!)
            }
        }
    }


    /**
     * Created with this activity as its view when the object is constructed, so it already exists
     * when onCreate calls loadVehicles.
     */
    private val presenter = SelectVehiclePresenter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle_type)

        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_action_close)
        }
        if (intent.hasExtra("VEHICLE")) {
            selectedVehicle = intent.getParcelableExtra("VEHICLE")
        }
        if (intent.hasExtra("VEHICLE_TYPE")) {
            vehicleType = intent.getStringExtra("VEHICLE_TYPE")
        }
        // The dialog stays up until the presenter calls showVehicles or showError, and both of
        // them dismiss it.
        showProgressDialog()
        presenter.loadVehicles()
        findViewById<PullBackLayout>(R.id.pullBackLayout).setCallback(this)


    }


    /**
     * Backing list shared by every adapter built here: showVehicles replaces its contents, and a
     * delete removes from it in place.
     */
    val vehicles = ArrayList<ParseObject>()
    override fun showVehicles(vehicleList: List<ParseObject>) {
        try {
            vehicles.clear()
            vehicles.addAll(vehicleList)

            dismissProgressDialog()

            val layoutManager = StickyHeaderGridLayoutManager(1)
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewVehicle)
            recyclerView.layoutManager = layoutManager
            val adapter = VehicleTypeAdapter(vehicles, selectedVehicle, vehicleType, this)
            recyclerView.adapter = adapter
        } catch (e: Exception) {
        }

    }

    /**
     * Sends push tags, then sets the result before finish so that the caller receives the vehicle.
     */
    override fun onVehicleSelected(vehicle: ParseObject) {
        sendVehicleTags(vehicle)
        val intent = Intent()
        intent.putExtra("VEHICLE", vehicle)
        setResult(Activity.RESULT_OK, intent)
        // In the free-wash flow the vehicle travels only in the result, and AppConfig's stored
        // selection stays untouched.
        if (!this.intent.hasExtra("FROM") || this.intent.getStringExtra("FROM") != "FREE_WASH")
            AppConfig.setSelectedVehicle(vehicle)
        finish()
    }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }

    override fun onPullComplete() {
        onBackPressed()
    }

    /**
     * The slide-down exit animation is applied after finishing, whether the close came from the
     * back key, the home button or a completed pull.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    // Tags the push notification user with the chosen vehicle's details
    private fun sendVehicleTags(vehicle: ParseObject) {
        val properties = JSONObject()
        properties.put("vehicle_make", vehicle.getString("make"))
        properties.put("vehicle_model", vehicle.getString("model"))
        // The year is sent as a number through getInt, while make and model are sent as strings.
        properties.put("vehicle_year", vehicle.getInt("year"))
        OneSignal.sendTags(properties)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item)
    }
}
