/*
 * Collects a vehicle type, an address and a day and time for a free wash, then asks the presenter
 * to place the order. Vehicle type and address start from values saved in AppConfig. Each row
 * launches a picker with startActivityForResult, and onActivityResult stores the returned value in
 * a field and restyles the row as filled. The wash button reads those fields through the getters
 * and passes them to placeOrder, together with the CATEGORY extra received from the previous
 * screen. The presenter reports back through onOrderPlaced or showError, and both dismiss the
 * progress dialog shown before placing.
 */
package com.dorvetia.dorvetia2.views.freewash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.address.savedaddresses.SavedAddressActivity
import com.dorvetia.dorvetia2.views.dashboard.selectvehicletype.SelectVehicleTypeActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.reorder.ReorderActivity
import com.dorvetia.dorvetia2.views.share.ShareActivity
import com.parse.ParseConfig
import com.parse.ParseObject
import java.util.Date

class FreeWashDetailSelectionActivity : BaseActivity(), OrderView {

    /**
     * Starts from the type saved in AppConfig and is replaced by the vehicle picker result; when a
     * saved vehicle is chosen, the type is taken from that vehicle.
     */
    private var vehicleType = AppConfig.getVehicleType()
    private var address: ParseObject? = AppConfig.getAddress()
    private var vehicle: ParseObject? = null
    private var scheduledDate: Date? = null
    private var scheduledHour: Int? = null
    /**
     * The minute starts at 0 while the hour starts null; the day-and-time result overwrites both,
     * together with scheduledDate.
     */
    private var scheduledMinute: Int? = 0
    private val presenter = FreeWashPresenter(this)

    private fun setupViews() {
        // Prefills the rows from the AppConfig values read at construction; the type string
        // doubles as the name of the string resource that supplies its label.
        if (vehicleType != null) {
            findViewById<DorvetiaTextView>(R.id.textViewVehicleType).text =
                getString(DorvetiaUtils.getResourceId(this, vehicleType!!, "string", packageName))

            findViewById<DorvetiaTextView>(R.id.textViewVehicleType).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )

            findViewById<AppCompatImageView>(R.id.checkBoxVehicleType)
                .alpha = 1f

            findViewById<DorvetiaTextView>(R.id.textViewVehicleType)
                .isAllCaps = true

            findViewById<DorvetiaTextView>(R.id.textViewVehicleType)
                .setFont(getString(R.string.font_bold))
        }

        if (address != null) {
            findViewById<DorvetiaTextView>(R.id.textViewAddress).text =
                DorvetiaUtils.formatAddress(address!!, AppConfig.getLanguage())

            findViewById<DorvetiaTextView>(R.id.textViewAddress).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )

            findViewById<AppCompatImageView>(R.id.checkBoxAddress)
                .alpha = 1f
        }

        findViewById<DorvetiaTextView>(R.id.textViewBack).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Each picker is tagged with FROM set to FREE_WASH and gets a request code from AppConfig,
        // and onActivityResult uses that code to decide which field the result fills.
        findViewById<ConstraintLayout>(R.id.vehicleTypeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivityForResult(
                    Intent(
                        this@FreeWashDetailSelectionActivity,
                        SelectVehicleTypeActivity::class.java
                    )
                        .putExtra("FROM", "FREE_WASH"),
                    AppConfig.selectVehicleRequest()
                )
            }
        })

        findViewById<ConstraintLayout>(R.id.addressLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivityForResult(
                    Intent(
                        this@FreeWashDetailSelectionActivity,
                        SavedAddressActivity::class.java
                    )
                        .putExtra("FROM", "FREE_WASH"),
                    AppConfig.selectAddressRequest()
                )
            }
        })

        findViewById<ConstraintLayout>(R.id.dayTimeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The day-and-time screen gets the free-order flag and the vehicle type current at
                // the moment of the click, which may still be null if none was chosen.
                startActivityForResult(
                    Intent(this@FreeWashDetailSelectionActivity, ReorderActivity::class.java)
                        .putExtra("FREE_ORDER", true)
                        .putExtra("VEHICLE_TYPE", vehicleType),
                    AppConfig.dateTimeRequest()
                )
            }
        })

        findViewById<AppCompatTextView>(R.id.termsTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The terms link is fetched from the remote Parse config on each tap, using the En
                // key for English and the Ar key for any other language; onConfigFailed does
                // nothing, so a failed fetch opens no page.
                DorvetiaUtils.fetchConfig(object :
                    ConfigFetchCallback {
                    override fun onConfigLoaded(config: ParseConfig) {
                        if (AppConfig.getLanguage().equals("en")) {
                            DorvetiaUtils.openUrl(this@FreeWashDetailSelectionActivity, config.getString("termsAndConditionsEn"))
                        } else {
                            DorvetiaUtils.openUrl(this@FreeWashDetailSelectionActivity, config.getString("termsAndConditionsAr"))
                        }
                    }

                    override fun onConfigFailed() {}
                })
            }
        })

        findViewById<CardView>(R.id.buttonWash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only vehicle type and date are checked here; the presenter refuses a missing
                // address.
                if (getVehicleType() == null || getScheduledDate() == null) {
                    DorvetiaUtils.showMessage(
                        getString(R.string.all_fileds_are_mandatory),
                        this@FreeWashDetailSelectionActivity
                    )
                } else {
                    // The dialog stays up until the presenter calls onOrderPlaced or showError.
                    // The hour is set only by the day-and-time result, which also sets
                    // scheduledDate, so passing the date check means the hour has a value.
                    showProgressDialog()
                    getPresenter()
                        .placeOrder(
                            getVehicleType()!!,
                            getVehicle(),
                            intent.getParcelableExtra("CATEGORY"),
                            address,
                            getScheduledDate()!!,
                            getScheduledHour()!!,
                            getScheduledMinute()!!
                        )
                }
            }
        })
    }

    fun getPresenter(): FreeWashPresenter {
        return this.presenter
    }

    fun getVehicle(): ParseObject? {
        return vehicle
    }

    fun getVehicleType(): String? {
        return vehicleType
    }

    fun getScheduledDate(): Date? {
        return scheduledDate
    }

    fun getScheduledHour(): Int? {
        return scheduledHour
    }

    fun getScheduledMinute(): Int? {
        return scheduledMinute
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_freewash_detail_selection)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""

        setupViews()
    }

    override fun showError(message: String) {
        this.dismissProgressDialog()

        DorvetiaUtils.showMessage(message, this)
    }

    override fun onOrderPlaced(order: ParseObject) {
        this.dismissProgressDialog()

        // The activity is finished first, then three screens are started in turn: home with a
        // cleared task and FROM set to CHECKOUT, then the order detail with the new order under
        // DATA, and last the share screen.
        this.finish()

        DorvetiaUtils.showMessage(getString(R.string.your_order_is_successfully_placed), this)

        this.startActivity(Intent(this, HomeActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("FROM", "CHECKOUT"))

        this.startActivity(
            Intent(this, OrderDetailActivity::class.java)
            .putExtra("DATA", order))

        startActivity(Intent(this, ShareActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are applied only when the picker returned RESULT_OK; a cancelled picker leaves
        // the fields and the row styling unchanged.
        if (requestCode == AppConfig.selectVehicleRequest() && resultCode == Activity.RESULT_OK) {
            if (data!!.hasExtra("VEHICLE_TYPE")) {
                this.vehicleType = data.getStringExtra("VEHICLE_TYPE")!!

                findViewById<DorvetiaTextView>(R.id.textViewVehicleType).text =
                    getString(DorvetiaUtils.getResourceId(this, vehicleType!!, "string", packageName))
            }

            // When both extras are present this check runs second, so the chosen vehicle's type
            // and its make-and-model label replace the plain type; for example, make A and model B
            // shows "A, B".
            if (data.hasExtra("VEHICLE")) {
                vehicle = data.getParcelableExtra<Parcelable>("VEHICLE") as ParseObject

                vehicleType = vehicle?.getString("vehicleType")!!

                findViewById<DorvetiaTextView>(R.id.textViewVehicleType).text =
                    "${vehicle?.getString("make")}, ${vehicle?.getString("model")}"
            }

            // The filled styling is applied whenever the vehicle result is OK, whichever extra
            // supplied the value.
            findViewById<DorvetiaTextView>(R.id.textViewVehicleType).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )

            findViewById<AppCompatImageView>(R.id.checkBoxVehicleType)
                .alpha = 1f

            findViewById<DorvetiaTextView>(R.id.textViewVehicleType)
                .isAllCaps = true

            findViewById<DorvetiaTextView>(R.id.textViewVehicleType)
                .setFont(getString(R.string.font_bold))
        } else if (requestCode == AppConfig.selectAddressRequest() && resultCode == Activity.RESULT_OK) {
            // Replaces the address prefilled from AppConfig for this order; nothing here writes it
            // back to AppConfig.
            address = data?.getParcelableExtra("ADDRESS")

            findViewById<DorvetiaTextView>(R.id.textViewAddress).text =
                DorvetiaUtils.formatAddress(address!!, AppConfig.getLanguage())

            findViewById<DorvetiaTextView>(R.id.textViewAddress).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )

            findViewById<AppCompatImageView>(R.id.checkBoxAddress)
                .alpha = 1f
        } else if (requestCode == AppConfig.dateTimeRequest() && resultCode == Activity.RESULT_OK) {
            // DATE arrives as a string in the server date format, while TIME and MIN carry the
            // hour and minute, each defaulting to 0 when absent; the row then shows the date in
            // display format followed by formatTime of the hour and minute.
            scheduledDate = DorvetiaUtils.serverDateFormat().parse(data?.getStringExtra("DATE"))
            scheduledHour = data?.getIntExtra("TIME", 0)
            scheduledMinute = data?.getIntExtra("MIN", 0)

            findViewById<DorvetiaTextView>(R.id.textViewDayTime).text = "${DorvetiaUtils.displayDateFormat().format(scheduledDate)}, ${
                DorvetiaUtils.formatTime(scheduledHour!!, scheduledMinute!!)}"

            findViewById<DorvetiaTextView>(R.id.textViewDayTime).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )

            findViewById<AppCompatImageView>(R.id.checkBoxDayTime)
                .alpha = 1f
        }
    }

}
