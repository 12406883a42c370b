/*
 * Shows a list of boat sizes and returns the one tapped as the "SIZE" extra with RESULT_OK.
 * BoatSizeAdapter reports the tap back through onSizeSelected.
 */
package com.dorvetia.dorvetia2.views.selectboatsize

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity

class SelectBoatSizeActivity: BaseActivity(), BoatSizeAdapter.BoatSizeListener {

    override fun onSizeSelected(size: String) {
        // Reuses the launching intent, so the caller gets its own extras back together with
        // "SIZE".
        val data = intent
        data.putExtra("SIZE", size)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun setupRecyclerView() {

        findViewById<RecyclerView>(R.id.recyclerViewSelectBoatSize).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewSelectBoatSize).adapter = BoatSizeAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_boat_size)

        // Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setupRecyclerView()

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // Up acts like back, finishing with no result set, which the caller receives as
            // RESULT_CANCELED.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
