/*
 * Lets the user pick a vehicle type from four tiles and acts on an int "requestCode" extra set by
 * the caller. With addVehicleRequestCode, a tap starts the make screen with VEHICLE_TYPE and waits
 * for its result. With vehicleTypeRequestCode, a tap returns the incoming extras plus VEHICLE_TYPE
 * and finishes. A successful result from the make chain is passed up with its VEHICLE extra.
 */
package com.dorvetia.dorvetia2.views.vehicle.vehicletype

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.views.vehicle.makeandmodel.VehicleMakeActivity
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_vehicle_type.*

class VehicleTypeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_type)

        setupClickListeners()
    }

    private fun setupClickListeners() {

        // Each type either continues to make selection or returns the chosen type to the caller.
        v_type_sedan_frameLayout.setOnClickListener {

            // A missing extra reads as 0, so the tap does nothing unless 0 equals one of the two
            // codes.
            if (intent.getIntExtra("requestCode", 0) == AppConfig.addVehicleRequestCode) {

                // The new intent carries only VEHICLE_TYPE and none of this screen's extras.
                val newIntent = Intent(this, VehicleMakeActivity::class.java).putExtra("VEHICLE_TYPE", "sedan")
                startActivityForResult(newIntent, AppConfig.addVehicleRequestCode)
            } else if (intent.getIntExtra("requestCode", 0) == AppConfig.vehicleTypeRequestCode) {

                val returnIntent1 = Intent()
                // Copies every incoming extra, requestCode included, so the caller gets back what
                // it sent plus the chosen type.
                returnIntent1.putExtras(intent.extras!!)
                returnIntent1.putExtra("VEHICLE_TYPE", "sedan")
                setResult(RESULT_OK,returnIntent1)
                finish()
            }
        }

        v_type_coupe_frameLayout.setOnClickListener {

            if (intent.getIntExtra("requestCode", 0) == AppConfig.addVehicleRequestCode) {

                // This tile sends the type string cuv.
                val newIntent = Intent(this, VehicleMakeActivity::class.java).putExtra("VEHICLE_TYPE", "cuv")
                startActivityForResult(newIntent, AppConfig.addVehicleRequestCode)
            } else if (intent.getIntExtra("requestCode", 0) == AppConfig.vehicleTypeRequestCode) {

                val returnIntent1 = Intent()
                returnIntent1.putExtras(intent.extras!!)
                returnIntent1.putExtra("VEHICLE_TYPE", "cuv")
                setResult(RESULT_OK,returnIntent1)
                finish()
            }
        }

        v_type_suv_frameLayout.setOnClickListener {
            if (intent.getIntExtra("requestCode", 0) == AppConfig.addVehicleRequestCode) {

                val newIntent = Intent(this, VehicleMakeActivity::class.java).putExtra("VEHICLE_TYPE", "suv")
                startActivityForResult(newIntent, AppConfig.addVehicleRequestCode)
            } else if (intent.getIntExtra("requestCode", 0) == AppConfig.vehicleTypeRequestCode) {

                val returnIntent1 = Intent()
                returnIntent1.putExtras(intent.extras!!)
                returnIntent1.putExtra("VEHICLE_TYPE", "suv")
                setResult(RESULT_OK,returnIntent1)
                finish()
            }
        }

        v_type_mini_van_frameLayout.setOnClickListener {
            if (intent.getIntExtra("requestCode", 0) == AppConfig.addVehicleRequestCode) {

                // This tile sends the type string motorcycle.
                val newIntent = Intent(this, VehicleMakeActivity::class.java).putExtra("VEHICLE_TYPE", "motorcycle")
                startActivityForResult(newIntent, AppConfig.addVehicleRequestCode)
            } else if (intent.getIntExtra("requestCode", 0) == AppConfig.vehicleTypeRequestCode) {
                val returnIntent1 = Intent()
                returnIntent1.putExtras(intent.extras!!)
                returnIntent1.putExtra("VEHICLE_TYPE", "motorcycle")
                setResult(RESULT_OK, returnIntent1)
                finish()
            }
        }

        closeButtonLayout.setOnClickListener {
            // Finishes without setResult, so the caller gets RESULT_CANCELED.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the add path starts a child, so only addVehicleRequestCode results are relayed; the
        // VEHICLE extra is passed up unchanged.
        if (requestCode == AppConfig.addVehicleRequestCode && resultCode == RESULT_OK) {

            val returnIntent = Intent()
            returnIntent.putExtra("VEHICLE", data?.getParcelableExtra<ParseObject>("VEHICLE"))
            setResult(RESULT_OK,returnIntent)
            finish()
        }

    }

}
