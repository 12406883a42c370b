/*
 * Hosts the order list screen. It installs the toolbar as the action bar with an empty title and
 * an up arrow, then places an OrderListFragment into the container view. Tapping the up arrow acts
 * like the back button.
 */
package com.dorvetia.dorvetia2.views.myorders

import android.os.Bundle
import android.view.MenuItem
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity

class MyOrdersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_orders)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, OrderListFragment())
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
