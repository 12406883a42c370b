/*
 * Shows a city's areas in tabs and lets the user save the current company's charges and blocked
 * area lists. onCreate copies both lists from AppConfig.currentCompany() and asks the presenter
 * for the city's areas. showAreas builds the pager adapter, which receives these same list
 * objects. Save writes the lists back into the company and calls saveAreas. reloadAreas re-reads
 * the lists from the company and rebuilds the pager.
 */
package com.dorvetia.dorvetia2.business.views.areas

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.google.android.material.tabs.TabLayout
import com.parse.ParseObject

class BusinessAreasActivity : BaseActivity(), AreasView, AreaListener {



    private val presenter: AreasPresenter = AreasPresenter(this)
    private var city: ParseObject? = null
    private var areas: ArrayList<ParseObject> = ArrayList()
    private var chargesAreas: ArrayList<String> = ArrayList()
    private var blockedAreas: ArrayList<String> = ArrayList()

    private val tabLayout by lazy { getCachedView(R.id.tabLayout) as TabLayout}
    private val viewPager by lazy { getCachedView(R.id.viewPager) as ViewPager }

    private fun setupTabs(){

        tabLayout.setupWithViewPager(viewPager)
    }

    override fun showAreas(areasList: List<ParseObject>) {
        dismissProgressDialog()
        areas.clear()
        areas.addAll(areasList)

        // The adapter gets the incoming list, while areas keeps a copy for later rebuilds in
        // reloadAreas.
        viewPager.adapter = AreasPagerAdapter(supportFragmentManager,this ,areasList as ArrayList<ParseObject>, chargesAreas, blockedAreas)

    }

    override fun onCompanySaved(company: ParseObject) {
        dismissProgressDialog()
        DorvetiaUtils.showToast("Saved", this)
    }

    override fun showMessage(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_areas)
        setSupportActionBar(getCachedView(R.id.toolbar) as Toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // CITY is required; loadAreas below is called on it with a non-null assertion.
        city = intent.getParcelableExtra("CITY")
        AppConfig.currentCompany()?.getList<String>("chargesAreas")?.let { chargesAreas.addAll(it) }
        AppConfig.currentCompany()?.getList<String>("blockedAreas")?.let { blockedAreas.addAll(it) }

        showProgressDialog()




        presenter.loadAreas(city!!)

        // This only links the tabs to the pager, whose adapter is set later in showAreas.
        setupTabs()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home){
            onBackPressed()
        }else if (item?.itemId == R.id.action_save){

            showProgressDialog()
            // The local lists become the company's values before saving, and onCompanySaved or
            // showMessage ends the progress dialog.
            AppConfig.currentCompany()?.put("chargesAreas", chargesAreas)
            AppConfig.currentCompany()?.put("blockedAreas", blockedAreas)

            presenter.saveAreas(AppConfig.currentCompany()!!)
        }
        // Returns the superclass result even for the items handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun reloadAreas(tab: Int) {

        // Any list contents not put into the company are replaced by the company's stored values.
        chargesAreas.clear()
        blockedAreas.clear()
        AppConfig.currentCompany()?.getList<String>("chargesAreas")?.let { chargesAreas.addAll(it) }
        AppConfig.currentCompany()?.getList<String>("blockedAreas")?.let { blockedAreas.addAll(it) }

        viewPager.adapter = AreasPagerAdapter(supportFragmentManager,this ,areas, chargesAreas, blockedAreas)

        // Restores the caller's tab after the new adapter is set.
        viewPager.currentItem = tab
    }

    private var viewsById: HashMap<Int, View?>? = null

    // Looks a view up once by id and caches the result
    fun getCachedView(viewId: Int): View? {
        if (viewsById == null) {
            viewsById = HashMap()
        }

        var view: View? = viewsById!!.get(viewId)
        // As in the other activity, a null result is cached and looked up again next time.
        if (view == null) {
            view = findViewById(viewId)
            viewsById!!.put(viewId, view)
        }

        return view

    }

}
