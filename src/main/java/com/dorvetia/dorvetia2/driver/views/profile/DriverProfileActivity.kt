/*
 * Shows the shared ProfileFragment in "driver" mode below a toolbar, and makes the toolbar's up
 * arrow act as the back button.
 */
package com.dorvetia.dorvetia2.driver.views.profile

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.views.profile.ProfileFragment

class DriverProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // replace puts in a new fragment each time onCreate runs, including after a recreation, so
        // any restored fragment in the container is swapped out.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, ProfileFragment.newInstance("driver"))
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home){
            // Up behaves like back, so it returns to whatever screen started this one.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


}
