/*
 * Shows a driver's orders in four tabs and reacts to the user record passed back by a
 * DashboardPresenter, which is created with this activity as its view. onCreate builds the tabbed
 * pager and then asks the presenter to load orders. The presenter answers through onUserUpdated or
 * onError. If the user's type is anything but "d", onUserUpdated copies the type and company onto
 * the local session user, saves it, and restarts the app at SplashActivity. The toolbar's home
 * button opens the driver profile.
 */
package com.dorvetia.dorvetia2.driver.views.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.driver.views.profile.DriverProfileActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.customviews.RtlViewPager
import com.dorvetia.dorvetia2.views.myorders.OrdersPagerAdapter
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.material.tabs.TabLayout
import com.parse.ParseUser

class DriverDashboardActivity : BaseActivity(), DashboardView {
    override fun onError(msg: String) {
        dismissProgressDialog()
    }

    override fun onUserUpdated(user: ParseUser) {
        if (user.getString("userType") != "d") {
            if (user.getString("userType") == "b" && user.getParseObject("companyObj") != null) {
                // This runs only for type "b" with a company attached. If preferences is null, the
                // status is not stored.
                preferences?.putString(AppConfig.PrefKeys.companyStatusKey(), user.getParseObject("companyObj")?.getString("status"))
            }

            // Inside apply, put and remove act on the session user, while user still names the
            // refreshed record passed in.
            ParseUser.getCurrentUser().apply {
                val type = user.getString("userType")
                if (type != null) {
                    put("userType", type)
                } else {
                    remove("userType")
                }
                val obj = user.getParseObject("companyObj")
                if (obj == null) {
                    remove("companyObj")

                } else {
                    put("companyObj", obj)
                }
                // The restart waits for the save callback, so SplashActivity starts after the
                // copied fields are saved. The lambda ignores its error argument, so the restart
                // happens whether or not the save worked.
                saveInBackground {
                    startActivity(Intent(this@DriverDashboardActivity, SplashActivity::class.java))
                    finish()
                }
            }
        }
        // This runs for every user, including type "d" and users about to be restarted. A null
        // companyObj clears the held company.
        AppConfig.companyHolder.company = user.getParseObject("companyObj")
    }

    /**
     * The presenter is built when the field initializes, before onCreate, and holds this activity
     * as its view.
     */
    private val presenter = DashboardPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_dashboard)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // An empty title stops the toolbar from showing the activity label.
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_menu)
        setupTabs()
        // Orders are loaded only after the pager and its adapter exist.
        presenter.loadOrders()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home button shows a menu icon but opens the profile screen rather than going up. The
        // event is still passed to super.
        if (item?.itemId == android.R.id.home){
            startActivity(Intent(this, DriverProfileActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupTabs() {
        val pager = findViewById<RtlViewPager>(R.id.viewPager)
        // The list order fixes the page order: page 0 is all orders, then confirmed, delivered and
        // cancelled.
        val tabTitles = listOf(getString(R.string.all_), getString(R.string.confirmed), getString(R.string.delivered), getString(R.string.cancelled))
        pager.adapter = OrdersPagerAdapter(supportFragmentManager, tabTitles, "driver")
        // TabLayout builds one tab per page of the adapter set just above, so the adapter must be
        // set first.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(pager)
    }
}
