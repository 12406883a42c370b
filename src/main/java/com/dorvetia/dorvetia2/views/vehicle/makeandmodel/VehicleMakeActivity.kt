/*
 * Shows a searchable list of vehicle makes, or of one make's models when a "MAKE" extra is
 * present, and is one step of the make, model and year selection chain. Each load call opens a
 * progress dialog, and showMakes, showModels or showError dismisses it. The two show methods
 * replace items and set a fresh adapter. Typing in the search view filters items. Picking a make
 * relaunches this same activity with MAKE added to the incoming extras, and picking a model opens
 * the year screen with MODEL added. A successful result is passed up with its VEHICLE extra and
 * this screen finishes, so each screen in the chain closes in turn.
 */
package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.models.VehicleMake
import com.dorvetia.dorvetia2.models.VehicleModel
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.vehicle.year.SelectVehicleYearActivity
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_vehicle_make.*

class VehicleMakeActivity : BaseActivity() , VehicleMakeView , MakeAndModelView {

    // Holds this activity as its view; the overrides below handle what the load calls produce.
    private val presenter = VehicleMakePresenter(this)

    // The full list from the last load, holding either VehicleMake or VehicleModel objects; search
    // filters a copy of it, so clearing the query brings back every row.
    val items = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_make)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The layout manager is set before loading so it is in place before any adapter arrives.
        setupRecyclerView()
        setupSearch()
        loadMakesOrModels()

    }

    private fun loadMakesOrModels() {

        // With no MAKE extra this is the first step and lists makes; otherwise it lists the models
        // of the passed make.
        if (!intent.hasExtra("MAKE") ) {
            showProgressDialog()
            presenter.loadMakes()

            textViewTitle.text = getString(R.string.make)
        } else if (intent.hasExtra("MAKE") ) {

            textViewTitle.text = getString(R.string.model)

            // A MAKE key holding null leaves the title as Model with no dialog and an empty list.
            if (intent.getParcelableExtra<Parcelable>("MAKE") != null) {
                showProgressDialog()
                val make = intent.getParcelableExtra<Parcelable>("MAKE") as VehicleMake
                presenter.loadModels(make)
            }
        }
    }

    private fun setupSearch() {
        searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // Case-insensitive substring match, e.g. "fo" keeps "Ford" because both sides are
                // lowercased; an empty query keeps every item.
                val results = arrayListOf<Any>()
                for (item in items) {
                    if (item is VehicleMake) {
                        // Needs a non-null make name; the !! throws otherwise.
                        if (item.make!!.toLowerCase().contains(newText.toLowerCase())) {
                            results.add(item)
                        }
                    } else if (item is VehicleModel) {
                        if (item.model!!.toLowerCase().contains(newText.toLowerCase())) {
                            results.add(item)
                        }
                    }
                }

                // A new adapter is built on each keystroke from the filtered results, while items
                // itself stays untouched.
                recyclerViewMake.adapter = MakeModelAdapter(results, this@VehicleMakeActivity)

                return false
            }
        })

        searchView.setOnSearchViewListener(EmptySearchViewListener())
    }

    private fun setupRecyclerView() {

        recyclerViewMake.layoutManager = LinearLayoutManager(this)

    }

    override fun showError(msg: String) {
        // The list is left as it was; only the dialog is closed before the message is shown.
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun showMakes(makeList: List<VehicleMake>) {
        // Replacing items means later searches filter the newly loaded makes.
        items.clear()
        items.addAll(makeList)
        dismissProgressDialog()

        recyclerViewMake.adapter = MakeModelAdapter(makeList, this)
    }

    override fun showModels(modelList: List<VehicleModel>) {
        items.clear()
        items.addAll(modelList)
        dismissProgressDialog()

        recyclerViewMake.adapter = MakeModelAdapter(modelList, this)
    }

    // The bundle is this screen's own extras, so the VEHICLE_TYPE set by the type screen travels
    // on. After a make tap it holds VEHICLE_TYPE and MAKE, and after a model tap it also holds
    // MODEL.
    override fun onItemClick(item: Any) {

        if (item is VehicleMake) {
            val intent = Intent(this, VehicleMakeActivity::class.java)
            val bundle = getIntent().extras
            // Add the parcelable data to bundle.
            bundle?.putParcelable("MAKE", item)

            // Relies on the launching intent carrying extras, as the type screen's VEHICLE_TYPE
            // does; the !! throws if it carries none.
            intent.putExtras(bundle!!)
            startActivityForResult(intent, AppConfig.addVehicleRequestCode)
        } else if (item is VehicleModel) {

            val intent = Intent(this, SelectVehicleYearActivity::class.java)
            val bundle = getIntent().extras
            // Add the parcelable data to bundle.
            bundle?.putParcelable("MODEL", item)

            intent.putExtras(bundle!!)
            startActivityForResult(intent, AppConfig.addVehicleRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both children are started with the same request code, so this one check covers the model
        // screen and the year screen. A cancelled child leaves this screen open.
        if (requestCode == AppConfig.addVehicleRequestCode && resultCode == RESULT_OK) {

            val returnIntent = Intent()
            returnIntent.putExtra("VEHICLE", data?.getParcelableExtra<ParseObject>("VEHICLE"))
            setResult(RESULT_OK,returnIntent)
            finish()

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Binding the search view to action_search lets that menu item open and close it.
        this.menuInflater.inflate(R.menu.menu_search, menu)
        val item = menu!!.findItem(R.id.action_search)
        searchView.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
