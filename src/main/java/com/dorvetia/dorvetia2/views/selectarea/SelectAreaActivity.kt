/*
 * Lets the user pick an area, or a saved address, from one list grouped under city headers, and
 * filters it as they type. onCreate shows a progress dialog and asks the presenter for saved
 * addresses and areas. The presenter answers through setCities, setSavedAddresses and showAreas,
 * which builds the flat header-and-item list for AreaAdapter. Cities and saved addresses must
 * arrive before showAreas runs, or their sections are missing from the list. A tap comes back
 * through onAreaConfirmed, for an object holding an "areaObj" pointer, or through onAreaChosen,
 * for a plain area.
 */
package com.dorvetia.dorvetia2.views.selectarea

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.models.CityHeader
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.TopSnappedStickyLayoutManager
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.google.gson.Gson
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.parse.ParseObject

class SelectAreaActivity : BaseActivity(), SelectAreaView, AreaSelectionListener {

    /**
     * Set only by showAreas; filterAreas reads it with !!, so filtering needs showAreas to have
     * run first.
     */
    private var areas: List<ParseObject>? = null
    private var cities: List<ParseObject>? = null
    private var savedAddresses: List<ParseObject>? = null

    private val presenter = SelectAreaPresenter(this)

    /**
     * Keeps only areas whose "areaNameEn" contains the query, ignoring case, each group under its
     * city header; cities with no match get no header and saved addresses are left out. Example:
     * query "ma" over city A with "Marina" and "Hill" gives [A header, Marina].
     */
    private fun filterAreas(q: String?) {

        try {

            if(q!!.length > 0) {

                val data = arrayListOf<Any>()

                cities?.forEach { city ->

                    val cityAreas = arrayListOf<ParseObject>()

                    areas!!.forEach {
                        // Areas are matched to a city by objectId, so an area with no "cityObj" is
                        // never listed.
                        if (it.getParseObject("cityObj")?.objectId == city.objectId) {

                            val nameEn = it.getString("areaNameEn")!!
                            if (nameEn.toLowerCase().contains(q.toLowerCase()))
                                cityAreas.add(it)
                        }
                    }

                    if(cityAreas.size > 0){
                        data.add(CityHeader(city))
                        data.addAll(cityAreas)
                    }
                }

                val adapter = AreaAdapter(data, this)
                // A new layout manager is made for each adapter because it is built around that
                // adapter instance.
                findViewById<RecyclerView>(R.id.recyclerViewSelectArea).layoutManager = TopSnappedStickyLayoutManager(this, adapter).apply {
                    elevateHeaders(false)
                }
                findViewById<RecyclerView>(R.id.recyclerViewSelectArea).adapter = adapter

            }else{
                // An empty query restores the full list, saved addresses included, through
                // showAreas.
                showAreas(areas!!)
            }

        }catch (ex: Exception){
            // Any failure here leaves the RecyclerView showing the list it had before.
            ex.printStackTrace()
        }
    }

    override fun setCities(data: List<ParseObject>) {
        cities = data
    }

    override fun setSavedAddresses(data: List<ParseObject>) {
        savedAddresses = data
    }

    private fun setupSearch() {

        findViewById<MaterialSearchView>(R.id.searchView).setOnQueryTextListener(object: MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Filters on every keystroke; submitting adds nothing more.
            override fun onQueryTextChange(newText: String?): Boolean {
                filterAreas(newText)
                return true
            }
        })

    }

    override fun showError(msg: String) {
        DorvetiaUtils.showMessage(msg, this)
        // Errors also end the loading state that onCreate started.
        dismissProgressDialog()
    }

    /**
     * Order is saved addresses first, under a header made from a new "SavedAddress" ParseObject
     * with a "title", then each city header followed by its areas in input order. A city with no
     * areas still gets a header, and areas whose city is not in cities are not shown.
     */
    override fun showAreas(data: List<ParseObject>) {

        dismissProgressDialog()

        areas = data

        val finalData = arrayListOf<Any>()

        savedAddresses?.let {
            if(it.isNotEmpty()) {
                val header = ParseObject("SavedAddress").apply { put("title", getString(R.string.saved_addresses)) }
                finalData.add(CityHeader(header))
                finalData.addAll(it)
            }
        }

        cities?.forEach { city ->
            finalData.add(CityHeader(city))

            areas?.forEach { item ->
                if(item.getParseObject("cityObj")?.objectId == city.objectId){
                    finalData.add(item)
                }
            }
        }

        val adapter = AreaAdapter(finalData, this)

        findViewById<RecyclerView>(R.id.recyclerViewSelectArea).layoutManager = TopSnappedStickyLayoutManager(this, adapter).apply {
            elevateHeaders(false)
        }

        findViewById<RecyclerView>(R.id.recyclerViewSelectArea).adapter = adapter

    }

    override fun onBackPressed() {
        // Back closes an open search before it leaves the screen.
        if(findViewById<MaterialSearchView>(R.id.searchView).isSearchOpen)
            findViewById<MaterialSearchView>(R.id.searchView).closeSearch()
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_area)

        // Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Dismissed again in showAreas or showError.
        showProgressDialog()

        // Saved addresses are only offered when not adding a new address
        if(!intent.hasExtra("FROM"))
            presenter.loadSavedAddresses()

        presenter.loadAreas()

        // Setup search
        setupSearch()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val item = menu?.findItem(R.id.action_search)

        // Binds the search view to the toolbar item so the item opens it.
        item?.let {
            findViewById<MaterialSearchView>(R.id.searchView).setMenuItem(it)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            android.R.id.home -> {
                // Up goes through onBackPressed, so it also closes an open search first.
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the address and its "areaObj" both in AppConfig and in preferences, then returns
     * RESULT_OK without data.
     */
    override fun onAreaConfirmed(area: ParseObject) {

        hideKeyboard()

        presenter.selectAddress(area)

        // Save selected area in shared pref and assign globally
        AppConfig.setSelectedAddress(area)
        // The cart and offers are cleared whenever the selection changes.
        CheckoutActivity.cartList.clear()
        CheckoutActivity.offerList.clear()

        try {
            // If serializing fails, preferences are skipped, but the in-memory address and area
            // are still set.
            getPreferences()?.putString(AppConfig.PrefKeys.selectedAreaKey, Gson().toJson(area.getParseObject("areaObj")))
            getPreferences()?.putString(AppConfig.PrefKeys.selectedAddressKey, Gson().toJson(area))

        }catch (ex: Exception){
            ex.printStackTrace()
        }

        AppConfig.setSelectedArea(area.getParseObject("areaObj"))

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * With no "FROM" extra, the area becomes the current one and is returned as "AREA". With
     * "FROM" = "ADDRESS", MapActivity opens at the area's location. With any other "FROM" value,
     * nothing happens.
     */
    override fun onAreaChosen(area: ParseObject) {

        hideKeyboard()

        if(!intent.hasExtra("FROM")) {

            // Assign area globally and cache it locally
            AppConfig.setSelectedAddress(null)
            // The saved-address key is removed so only the area is restored later.
            getPreferences()?.remove(AppConfig.PrefKeys.selectedAddressKey)
            // As for a saved address: if serializing fails, the in-memory area is still set.
            try {
                val areaGson = Gson().toJson(area)
                getPreferences()?.putString(AppConfig.PrefKeys.selectedAreaKey, areaGson)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            AppConfig.setSelectedArea(area)
            CheckoutActivity.cartList.clear()
            CheckoutActivity.offerList.clear()

            val intent = Intent()
            intent.putExtra("AREA", area)
            setResult(Activity.RESULT_OK, intent)
            finish()

        }
        else if(getIntent().getStringExtra("FROM") == "ADDRESS"){

            val intent = Intent(this, MapActivity::class.java)
            intent.putExtra("AREA", area)
            intent.putExtra("ADD_ADDRESS", true)
            // A missing "location" gives the text "null" for both coordinates.
            intent.putExtra("LAT", area.getParseGeoPoint("location")?.latitude.toString())
            intent.putExtra("LONG", area.getParseGeoPoint("location")?.longitude.toString())
            // Passes on every extra from the launching intent, "FROM" included.
            intent.putExtras(getIntent().extras!!)
            startActivity(intent)
            finish()

        }
    }
}
