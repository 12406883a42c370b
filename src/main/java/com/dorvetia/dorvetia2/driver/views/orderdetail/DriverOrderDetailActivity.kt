/*
 * Shows a driver one order, received as a ParseObject in the "ORDER" intent extra, and lets the
 * driver move it through its trip stages. bindOrderDetails draws the whole screen from orderObject
 * and is re-run after every local change and every presenter callback. Each driver action edits
 * orderObject, hands it to presenter.saveOrder, and usually pushes a message to the customer and
 * adds an order note. The trip stage is kept in "trackStatus" (none, "driving", "arrived"), and
 * TrackService is given a status through setStatus before it is stopped. Location and phone
 * actions first pass runtime permission checks, and their results come back through
 * onRequestPermissionsResult.
 */
package com.dorvetia.dorvetia2.driver.views.orderdetail

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.driver.service.TrackService
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.NotificationAdapter
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.dorvetia.dorvetia2.views.myorders.detail.ExtrasAdapter
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_driver_order_detail.*
import kotlinx.android.synthetic.main.dialog_extras.*
import kotlinx.android.synthetic.main.dialog_notification.*
import kotlinx.android.synthetic.main.dialog_order_details.*
import java.util.Locale

/**
 * Implements DriverOrderDetailView so that the presenter, which is built with this activity, can
 * call back with loaded orders, client info and notification lists.
 */
class DriverOrderDetailActivity : BaseActivity(), DriverOrderDetailView {

    /**
     * Set from the intent in onCreate and replaced in onOrderLoaded. Most methods force-unwrap it,
     * so it must be set before bindOrderDetails or any click listener runs.
     */
    var orderObject: ParseObject? = null
    /**
     * Built together with the activity. onCreate gives it the customer through attachUser before
     * anything else uses it.
     */
    val presenter = DriverOrderDetailPresenter(this)

    /**
     * Re-renders every view from orderObject and holds no state of its own, so it can run any
     * number of times. The status branches only cover "confirmed", "delivered" and "canceled".
     * With any other status, the status text and both buttons keep whatever they last showed.
     */
    private fun bindOrderDetails() {
        // For a confirmed order, an active trip stage is appended in parentheses. For example,
        // trackStatus "driving" gives the confirmed label followed by "(driving)". Cancel Trip is
        // shown only while some stage exists.
        if (orderObject!!.getString("status") == "confirmed") {
            var text = getString(R.string.confirmed)
            textViewStatus.setTextColor(ContextCompat.getColor(this@DriverOrderDetailActivity, R.color.colorPrimary))
            if (null != orderObject?.getString("trackStatus")) {
                text += String.format("(%s)", orderObject?.getString("trackStatus"))
                buttonCancelTrip.visibility = View.VISIBLE
            } else {
                buttonCancelTrip.visibility = View.GONE
            }
            textViewStatus.text = text
            buttonStart.visibility = View.VISIBLE
        } else if (orderObject!!.getString("status") == "delivered") {
            textViewStatus.setTextColor(ContextCompat.getColor(this@DriverOrderDetailActivity, R.color.lightGrey))
            textViewStatus.text = getString(R.string.delivered)
            buttonCancelTrip.visibility = View.GONE
            buttonStart.visibility = View.GONE
        } else if (orderObject!!.getString("status") == "canceled") {
            textViewStatus.setTextColor(Color.RED)
            textViewStatus.text = getString(R.string.cancelled)
            buttonCancelTrip.visibility = View.GONE
            buttonStart.visibility = View.GONE
        }

        // The date comes from "dayDate" and the time from "serviceTime" and "serviceTimeMin",
        // which formatTime combines.
        textViewDate.text = String.format("%s %s", DorvetiaUtils.displayDateFormat().format(orderObject!!.getDate("dayDate")),
                DorvetiaUtils.formatTime(orderObject!!.getInt("serviceTime"), orderObject!!.getInt("serviceTimeMin")))
        // Items are stored as "###"-separated fields
        if (AppConfig.getLanguage() == "en") {
            // Only the first entry of "items" is shown, so "items" must be non-empty. Field 0
            // names a string resource for the bracketed label. Field 2 is the English title and
            // field 4 the other-language title. An entry with fewer than five fields makes the
            // split index throw.
            textViewPackage.text = "(" + getString(DorvetiaUtils.getResourceId(this@DriverOrderDetailActivity, orderObject!!.getList<String>("items")!![0].split("###")[0], "string", packageName)) + ") " + orderObject!!.getList<String>("items")!![0].split("###")[2]
        } else {
            textViewPackage.text = "(" + getString(DorvetiaUtils.getResourceId(this@DriverOrderDetailActivity, orderObject!!.getList<String>("items")!![0].split("###")[0], "string", packageName)) + ") " + orderObject!!.getList<String>("items")!![0].split("###")[4]
        }
        textViewPackagePrice.text = DorvetiaUtils.formatPrice(orderObject!!.getDouble("price"), this@DriverOrderDetailActivity)
        // Stays 0 unless the order has both a donation and a charity campaign, so only then does
        // the donation count toward the total below.
        var charityPrice = 0.0
        if (null != orderObject?.getDouble("charityDonation")) {
            if (null != orderObject?.getParseObject("charityCampaignObj")) {
                charityPrice = orderObject!!.getDouble("charityDonation")
                layoutCharity.visibility = View.VISIBLE
                textViewCharityPrice.text = DorvetiaUtils.formatPrice(orderObject!!.getDouble("charityDonation"), this@DriverOrderDetailActivity)
                // Reading fields of a campaign pointer whose data has not been fetched throws. The
                // catch then fetches the campaign and fills in the title from the callback.
                try {
                    if (null != orderObject?.getParseObject("charityCampaignObj")) {
                        // Only the English title is checked for presence. The language then
                        // decides which of the two titles is displayed.
                        if (null != orderObject?.getParseObject("charityCampaignObj")?.getString("titleEn")) {
                            textViewCharity.text = orderObject?.getParseObject("charityCampaignObj")?.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
                        }
                    }
                } catch (e: Exception) {
                    // Campaign data not available yet, fetch it and show the title afterwards
                    orderObject?.getParseObject("charityCampaignObj")?.fetchInBackground(GetCallback<ParseObject> { campaign: ParseObject?, e: ParseException? -> textViewCharity.text = if (AppConfig.getLanguage() == "en") campaign?.getString("titleEn") else campaign?.getString("titleAr") })
                }
            }
        }
        // Each extras entry carries its price in field 4, which must parse as a Double. For
        // example, two extras ending in "###5.0" and "###2.5" sum to 7.5, and the label reads
        // "(2)" plus the extras string.
        var extraPrice = 0.0
        if (orderObject!!.has("extras")) {
            if (orderObject?.getList<String>("extras")!!.size > 0) {
                for (item in orderObject?.getList<String>("extras")!!) {
                    extraPrice += item.split("###")[4].toDouble()
                }
                textViewExtras.text = "(" + orderObject?.getList<String>("extras")!!.size + ") " + getString(R.string.extras)
                textViewExtrasPrice.text = DorvetiaUtils.formatPrice(extraPrice, this@DriverOrderDetailActivity)
                // The click listener is attached only when extras exist, which is what lets
                // openExtrasDialog force-unwrap the list.
                layoutExtras.setOnClickListener { openExtrasDialog() }
            } else {
                textViewExtras.text = getString(R.string.no_extras)
            }
        } else {
            textViewExtras.text = getString(R.string.no_extras)
        }

        textViewCompanyName.text = if (AppConfig.getLanguage() == "en") orderObject!!.getParseObject("companyObj")?.getString("name") else orderObject!!.getParseObject("companyObj")?.getString("nameAr")
        // Total = price + extras + counted donation. For example, 10 + 7.5 + 2 gives 19.5,
        // followed by the payment method. The method value is looked up as a string resource name.
        // If that lookup throws, the raw stored value is shown instead.
        try {
            textViewTotal.text = String.format("%s, %s", DorvetiaUtils.formatPrice(orderObject!!.getDouble("price") + extraPrice + charityPrice, this@DriverOrderDetailActivity), getString(DorvetiaUtils.getResourceId(this@DriverOrderDetailActivity, orderObject!!.getString("paymentMethod")!!, "string", packageName)))
        } catch (e: Exception) {
            textViewTotal.text = String.format("%s, %s", DorvetiaUtils.formatPrice(orderObject!!.getDouble("price") + extraPrice + charityPrice, this@DriverOrderDetailActivity), orderObject!!.getString("paymentMethod"))
        }
        // The main button follows the stage: no stage leads to start trip, "driving" leads to
        // arrived, and "arrived" leads to service delivered. The click handler in
        // bindClickListeners branches on the same values.
        if (null == orderObject!!.getString("trackStatus")) {
            buttonStart.text = getString(R.string.start_trip)
            buttonStart.setBackgroundColor(ContextCompat.getColor(this@DriverOrderDetailActivity, R.color.colorPrimary))
        } else if (orderObject!!.getString("trackStatus") == "driving") {
            buttonStart.text = getString(R.string.arrived)
            buttonStart.setBackgroundColor(ContextCompat.getColor(this@DriverOrderDetailActivity, R.color.green))
        } else if (orderObject!!.getString("trackStatus") == "arrived") {
            buttonStart.text = getString(R.string.service_delivered)
            buttonStart.setBackgroundColor(ContextCompat.getColor(this@DriverOrderDetailActivity, R.color.lightGrey))
        }
        val mapUrl: String
        // Both the map centre and the marker use this address point. Picasso loads the resulting
        // static map image into imageViewMap asynchronously.
        val lat: Double? = orderObject!!.getParseObject("addressObj")?.getParseGeoPoint("location")?.latitude
        val lng: Double? = orderObject!!.getParseObject("addressObj")?.getParseGeoPoint("location")?.longitude
        try {
            // "%7C" is the URL-encoded "|" separator of the markers parameter. It is passed in as
            // a %s argument because written directly into the pattern, String.format would read
            // "%7C" as a conversion with width 7. Locale.ENGLISH keeps the coordinates in ASCII
            // digits with a "." whatever the app language.
            mapUrl = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=16&size=500x300&maptype=roadmap&markers=size:mid%scolor:0x50B1E5%s%f,%f&key=%s",
                    lat, lng, "%7C", "%7C", lat, lng, getString(R.string.google_api_key))
            Picasso.get().load(mapUrl).into(imageViewMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called once from onCreate. The listeners read orderObject when clicked, not when attached,
     * so they follow any later replacement by onOrderLoaded.
     */
    fun bindClickListeners() {
        layoutOrderDetails.setOnClickListener { openOrderDetailsDialog() }
        // Map taps do nothing unless the order is confirmed. A confirmation is asked for only when
        // no trip has started and TrackService is not running. Otherwise the tap goes straight to
        // the permission check and the map.
        imageViewMap.setOnClickListener {
            if (orderObject!!.getString("status") == "confirmed") {
                if (!DorvetiaUtils.isServiceRunning(this@DriverOrderDetailActivity, TrackService::class.java)) {
                    if (null == orderObject?.getString("trackStatus")) {
                        DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity,
                                getString(R.string.are_you_sure), "",
                                getString(R.string.yes_im_sure), getString(R.string.cancel),
                                object : DialogCallback {
                                    override fun onConfirm() {
                                        super.onConfirm()
                                        requestLocationAndOpenMap()
                                    }
                                })
                        return@setOnClickListener
                    }
                }
                requestLocationAndOpenMap()
            }
        }
        buttonStart.setOnClickListener {
            if (null == orderObject?.getString("trackStatus")) {
                // Starting a trip only confirms and opens the map through the permission path. No
                // stage is written to the order here.
                DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.are_you_sure), "",
                        getString(R.string.yes_im_sure), getString(R.string.cancel), object : DialogCallback {
                    override fun onConfirm() {
                        super.onConfirm()
                        requestLocationAndOpenMap()
                    }
                })
            } else if (orderObject?.getString("trackStatus") == "driving") {
                DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.are_you_sure), "",
                        getString(R.string.yes_im_sure), getString(R.string.cancel), object : DialogCallback {
                    override fun onConfirm() {
                        super.onConfirm()
                        // Marking arrival writes "arrived", saves the order, notifies the
                        // customer, then stops tracking. The re-bind at the end switches the
                        // button to the delivered action from the locally changed object.
                        showProgressDialog()
                        orderObject?.put("trackStatus", "arrived")
                        presenter.saveOrder(orderObject!!)
                        val msg: String
                        try {
                            // The company name falls back to "Company" when there is no current
                            // company or it has no name. A fetch failure jumps to the catch, which
                            // sends a generic push and adds no order note.
                            msg = (AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("name") ?: "Company") + " has arrived at the location"
                            DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!,
                                    msg, null)
                            DorvetiaUtils.addOrderNote(orderObject!!, String.format("Trip ended (arrived): %s", msg))
                        } catch (e: Exception) {
                            DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!,
                                    "Company is arrived at the location", null)
                        }

                        val trackService = Intent(this@DriverOrderDetailActivity, TrackService::class.java)
                        // The status is handed to TrackService before the stop request for the
                        // service.
                        TrackService.setStatus("arrived")
                        stopService(trackService)
                        bindOrderDetails()
                    }
                })
            } else if (orderObject?.getString("trackStatus") == "arrived") {
                DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.are_you_sure),
                        getString(R.string.that_means_you_delivered_the_service_to_the_client), getString(R.string.yes_im_sure), getString(R.string.cancel),
                        object : DialogCallback {
                            override fun onConfirm() {
                                showProgressDialog()
                                // Delivery changes "status" rather than "trackStatus". It saves
                                // the order, pushes a rating request naming the current company,
                                // records a note, and then calls finishOrder.
                                orderObject?.put("status", "delivered")
                                presenter.saveOrder(orderObject!!)
                                DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!,
                                        String.format("Service delivered by %s. Kindly rate the service to help Washly service you better. Drive safely!", AppConfig.currentCompany()?.getString("name") ?: "Company"), null)
                                DorvetiaUtils.addOrderNote(orderObject!!, "Order delivered")
                                DorvetiaUtils.finishOrder(orderObject!!)
                            }
                        })
            }
        }
        // Requires "mobileNumber" to be non-null, because the value is force-unwrapped here.
        cardCallClient.setOnClickListener { dialClient(orderObject?.getString("mobileNumber")!!) }
        buttonCancelTrip.setOnClickListener {
            // Cancelling drops "trackStatus", saves the order and stops TrackService with
            // "canceled". The re-bind then hides this button and resets the main button to start
            // trip.
            DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.are_you_sure), "", getString(R.string.yes_im_sure), getString(R.string.cancel), object : DialogCallback {
                override fun onConfirm() {
                    showProgressDialog()
                    orderObject?.remove("trackStatus")
                    presenter.saveOrder(orderObject!!)
                    stopTracking()
                    bindOrderDetails()
                    DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!,
                            "Trip has been canceled by driver", null)
                }
            })
        }
        cardCloseOrder.setOnClickListener {
            // Shows progress before asking the presenter to close the order. The dialog is
            // dismissed in the view callbacks that call dismissProgressDialog.
            showProgressDialog()
            presenter.closeOrder()
        }
    }

    /**
     * Also runs from onDestroy, so leaving this screen always reports "canceled" to TrackService
     * and stops it.
     */
    fun stopTracking() {
        val trackService = Intent(this@DriverOrderDetailActivity, TrackService::class.java)
        TrackService.setStatus("canceled")
        stopService(trackService)
    }

    /**
     * From API 23 on, location is a runtime permission. Below that it is granted at install, so
     * the map opens directly.
     */
    private fun requestLocationAndOpenMap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When a rationale is due for both permissions, the driver is sent to this app's
            // system settings page instead of being asked again.
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    && this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.alert),
                        getString(R.string.location_permission_alert),
                        getString(R.string.settings), getString(R.string.cancel),
                        object : DialogCallback {
                            override fun onConfirm() {
                                val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", this@DriverOrderDetailActivity.packageName, null)
                                this@DriverOrderDetailActivity.startActivityForResult(intent, AppConfig.appSettingsRequestCode())
                            }
                        })

            } else {
                // A request is made only when neither permission is held, so coarse location alone
                // is enough to open the map.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@DriverOrderDetailActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), AppConfig.locationPermissionRequestCode())
                } else {
                    openMap()
                }
            }
        } else {
            openMap()
        }
    }

    /**
     * ACTION_CALL needs CALL_PHONE. When the permission is first granted,
     * onRequestPermissionsResult places the call, reading the number from orderObject again.
     */
    private fun dialClient(phone: String) {
        if (ContextCompat.checkSelfPermission(this@DriverOrderDetailActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@DriverOrderDetailActivity, arrayOf(Manifest.permission.CALL_PHONE), AppConfig.getCallPermissionRequestCode())
        } else {
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
        }
    }

    private fun openExtrasDialog() {
        // A title-less dialog with a transparent window background, so the layout's own background
        // shows, stretched to full width. openOrderDetailsDialog and showNotifications build their
        // dialogs the same way.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_extras)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.recyclerViewExtras.layoutManager = LinearLayoutManager(this)
        // Safe to unwrap here only because the listener that opens this dialog exists only when
        // extras are present.
        dialog.recyclerViewExtras.adapter = ExtrasAdapter(orderObject?.getList<String>("extras")!!)
        dialog.btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun openOrderDetailsDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_order_details)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (AppConfig.getLanguage() == "en") {
            // The first item again: fields 2 and 3 hold the English title and description, and
            // fields 4 and 5 hold the other language.
            dialog.textViewType.text = orderObject?.getList<String>("items")!![0].split("###")[2]
            dialog.textViewDescription.text = orderObject?.getList<String>("items")!![0].split("###")[3]
        } else {
            dialog.textViewType.text = orderObject?.getList<String>("items")!![0].split("###")[4]
            dialog.textViewDescription.text = orderObject?.getList<String>("items")!![0].split("###")[5]
        }
        dialog.btnDone.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Sends MapActivity a driver flag, the order and its address. Coordinates are passed as
     * strings.
     */
    private fun openMap() {
        val mapActivity = Intent(this@DriverOrderDetailActivity, MapActivity::class.java)
        mapActivity.putExtra("DRIVER", true)
        mapActivity.putExtra("ORDER", orderObject)
        mapActivity.putExtra("ADDRESS", orderObject!!.getParseObject("addressObj"))
        // The address's own point is preferred, with the area's point as a fallback. When neither
        // exists, no LAT or LONG extras are sent. An area without a location throws at the
        // force-unwrap.
        if (orderObject!!.getParseObject("addressObj")?.getParseGeoPoint("location") != null) {
            mapActivity.putExtra("LAT", orderObject!!.getParseObject("addressObj")?.getParseGeoPoint("location")!!.latitude.toString())
            mapActivity.putExtra("LONG", orderObject!!.getParseObject("addressObj")?.getParseGeoPoint("location")!!.longitude.toString())
        } else if (orderObject!!.getParseObject("addressObj")?.getParseObject("areaObj") != null) {
            mapActivity.putExtra("LAT", orderObject!!.getParseObject("addressObj")?.getParseObject("areaObj")?.getParseGeoPoint("location")!!.latitude.toString())
            mapActivity.putExtra("LONG", orderObject!!.getParseObject("addressObj")?.getParseObject("areaObj")?.getParseGeoPoint("location")!!.longitude.toString())
        }
        startActivity(mapActivity)
    }

    /**
     * Messages from the presenter are ignored on this screen.
     */
    override fun onMessage(msg: String) {

    }

    /**
     * Builds "name, phone" followed by a newline and the formatted address. For example, fullName
     * "A" and phone "123" give "A, 123". With no name the text starts ", 123". Any exception,
     * including a failed address fetch, leaves the text unchanged.
     */
    override fun showClientInfo(user:ParseObject){
        try {
            var info = ""
            if (null != user.getString("fullName")){
                info += user.getString("fullName")
            }
            if (null != user.getString("phone")){
                info += ", ${user.getString("phone")}"
            }
            textViewAddress.text = "$info\n" + DorvetiaUtils.formatAddress(orderObject!!.getParseObject("addressObj")!!.fetchIfNeeded(), AppConfig.getLanguage())
        }catch (e:Exception){}
    }
    /**
     * Order matters: orderObject must be read from the intent before attachUser and binding. A
     * missing "ORDER" extra or a missing "userObj" fails at the force-unwraps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_order_detail)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = ""
        orderObject = intent.getParcelableExtra("ORDER")
        presenter.attachUser(orderObject!!.getParseUser("userObj")!!)
        bindOrderDetails()
        bindClickListeners()

    }

    override fun onDestroy() {
        super.onDestroy()
        stopTracking()
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the running-tracking prompt also
     * applies there.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant re-runs the permission check, which opens the map. A denial leads back through
        // the rationale path rather than to the map, but only while a rationale is due: with none
        // (denied for good) a new request would be refused at once and land here again.
        if (requestCode == AppConfig.locationPermissionRequestCode() && grantResults.isNotEmpty()) {
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED) || this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationAndOpenMap()
            }
        } else if (requestCode == AppConfig.getCallPermissionRequestCode() && grantResults.isNotEmpty()) {
            // Only CALL_PHONE was requested under this code, so the first result decides whether
            // to call.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orderObject?.getString("mobileNumber"))))
            }
        }
    }

    /**
     * While TrackService runs, leaving the screen asks for confirmation first. On confirm, the
     * stage is removed and saved, the customer is told, and a note is added. navigateBack then
     * leaves without asking again, and onDestroy stops the service. Cancelling the dialog keeps
     * the driver here.
     */
    override fun onBackPressed() {
        if (DorvetiaUtils.isServiceRunning(this@DriverOrderDetailActivity, TrackService::class.java)) {
            DorvetiaUtils.showConfirmDialog(this@DriverOrderDetailActivity, getString(R.string.alert),
                    getString(R.string.your_tracking_is_running_do_you_want_to_cancel),
                    getString(R.string.yes_im_sure), getString(R.string.cancel),
                    object : DialogCallback {
                        override fun onConfirm() {
                            orderObject?.remove("trackStatus")
                            presenter.saveOrder(orderObject!!)
                            var message: String
                            try {
                                // When the company name cannot be fetched, the message falls back
                                // to one that does not name the company.
                                message = String.format("Trip has been canceled by %s's driver",
                                        AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("name") ?: "Company")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                message = "Trip has been canceled by driver"
                            }
                            DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!, message, null)
                            DorvetiaUtils.addOrderNote(orderObject!!, String.format("Trip canceled: %s", message))
                            navigateBack()
                        }
                    })
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs on every return to the foreground, including the first one right after onCreate, so the
     * order is refreshed each time.
     */
    override fun onResume() {
        super.onResume()
        presenter.refreshOrder(orderObject!!)
    }

    /**
     * Lists each notification's title in the current language. Both titleEn and titleAr must be
     * non-null, because they are force-unwrapped.
     */
    override fun showNotifications(notifications: List<ParseObject>) {
        dismissProgressDialog()
        val titleList = ArrayList<String>()
        for (notificationObject in notifications) {
            if (AppConfig.getLanguage() == "en") {
                titleList.add(notificationObject.getString("titleEn")!!)
            } else {
                titleList.add(notificationObject.getString("titleAr")!!)
            }
        }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_notification)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.textViewNotificationTitle.text = getString(R.string.send_your_customer_notifications)
        dialog.textViewNotificationMessage.text = ""
        dialog.recyclerViewNotifications.layoutManager = LinearLayoutManager(this)
        dialog.recyclerViewNotifications.adapter = NotificationAdapter(titleList, object :NotificationAdapter.NotificationSelectListener{
            override fun onItemSelected(notification: String) {
                dialog.dismiss()
                // The picked title is matched against either language, and the first match wins
                // when titles repeat. Without a match, the title itself is sent as the English
                // message with no Arabic text.
                var notificationArabic:String? = null
                var notificationEnglish:String = notification
                for (obj in notifications){
                    if (obj.getString("titleEn") == notification || obj.getString("titleAr") == notification){
                        notificationEnglish = obj.getString("messageEn")!!
                        notificationArabic = obj.getString("messageAr")
                        break
                    }
                }
                DorvetiaUtils.sendPush(orderObject?.getParseUser("userObj")!!, notificationEnglish, notificationArabic)
                DorvetiaUtils.addOrderNote(orderObject!!, String.format("Notification sent to client: %s, %s", notification, notificationEnglish))
            }
        })
        dialog.show()
    }

    /**
     * Replaces the reference that every listener and bind reads, then redraws the screen from it.
     */
    override fun onOrderLoaded(orderObject: ParseObject) {
        this.orderObject = orderObject
        bindOrderDetails()
    }

    /**
     * Redraws from the current orderObject reference and closes any progress dialog opened before
     * a save.
     */
    override fun onOrderRefreshed() {
        dismissProgressDialog()
        bindOrderDetails()
    }

    /**
     * Calls the base back handling directly, skipping this class's tracking check, so confirming
     * the prompt does not trigger it again.
     */
    fun navigateBack() {
        super.onBackPressed()
    }
}
