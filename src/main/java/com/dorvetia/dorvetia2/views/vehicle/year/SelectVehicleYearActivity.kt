package com.dorvetia.dorvetia2.views.vehicle.year

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.vehicle.color.VehicleColorActivity
import com.parse.ParseObject
import java.util.Calendar

/**
 * The year step of adding a vehicle, after the make and the model. The color screen gets every
 * earlier choice plus YEAR, and the vehicle it saves is handed back up the chain.
 */
class SelectVehicleYearActivity : BaseActivity() {

    companion object {
        private const val FIRST_YEAR = 1980
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle_year)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Newest first; next year's models are sold already.
        val lastYear = Calendar.getInstance().apply { time = DorvetiaUtils.getCurrentDate() }.get(Calendar.YEAR) + 1
        val years = (lastYear downTo FIRST_YEAR).map { it.toString() }
        val listView = findViewById<ListView>(R.id.listViewVehicleYear)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, years)
        listView.setOnItemClickListener { _, _, position, _ -> openColors(years[position]) }
    }

    // YEAR is a String holding the year.
    private fun openColors(year: String) {
        val intent = Intent(this, VehicleColorActivity::class.java)
        getIntent().extras?.let { intent.putExtras(it) }
        intent.putExtra("YEAR", year)
        startActivityForResult(intent, AppConfig.addVehicleRequestCode)
    }

    // A cancelled color screen leaves the years open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.addVehicleRequestCode && resultCode == RESULT_OK) {
            val returnIntent = Intent()
            returnIntent.putExtra("VEHICLE", data?.getParcelableExtra<ParseObject>("VEHICLE"))
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
