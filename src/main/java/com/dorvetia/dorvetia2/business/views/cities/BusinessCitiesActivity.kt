/*
 * Lists cities from CitiesPresenter and opens the areas screen for a tapped city. onCreate shows
 * the progress dialog before asking the presenter to load. The presenter answers through
 * showCities or showError, and each of them dismisses the dialog. The activity passes itself as
 * listener to CitiesAdapter, whose openAreas call starts BusinessAreasActivity with the city under
 * the "CITY" extra.
 */
package com.dorvetia.dorvetia2.business.views.cities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.areas.BusinessAreasActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_cities.*

class BusinessCitiesActivity : BaseActivity(), CitiesView, CityListener {

    // Built at construction with this activity as its view, so callbacks reach the methods below.
    private val presenter = CitiesPresenter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_cities)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        showProgressDialog()
        presenter.loadCities()

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerViewCities.layoutManager = LinearLayoutManager(this)
    }

    override fun showCities(citiesList: List<ParseObject>) {

        dismissProgressDialog()

        // Each result replaces the adapter with a new one over the given list.
        recyclerViewCities.adapter = CitiesAdapter(citiesList, this)
    }

    override fun openAreas(cityObject: ParseObject) {
        startActivity(Intent(this, BusinessAreasActivity::class.java).putExtra("CITY", cityObject))
    }

    // The message is shown; the list stays empty.
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            android.R.id.home -> {
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
