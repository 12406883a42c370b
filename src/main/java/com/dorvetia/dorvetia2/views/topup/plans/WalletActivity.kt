/*
 * Hosts the top-up plans screen: it shows a PlansFragment in R.id.container under a toolbar with
 * an empty title and a home arrow that acts as back.
 */
package com.dorvetia.dorvetia2.views.topup.plans

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity

class WalletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragment = PlansFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace removes any fragment already in the container, so only the newly created
        // PlansFragment is shown after each onCreate.
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
