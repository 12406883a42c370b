/*
 * Shows one order stored as a Parse object: its status, a countdown or rating panel, the price
 * with extras and charity donation, the address with a static map, and actions to cancel, pay,
 * reorder, rate, call or chat. onCreate reads the order from the "DATA" extra and draws it once
 * through updateOrderStatus. It then asks OrderPresenter to refresh the order. The presenter
 * answers through the OrderEventListener callbacks, and most of them replace the order field and
 * redraw, or end the screen. The redraw, the click handlers and the callbacks share the order,
 * addressObj and lastClickTime fields. Changes go back to the launching screen through setResult,
 * keyed by the "POSITION" extra.
 */
package com.dorvetia.dorvetia2.views.myorders.detail

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.RatingBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.charity.CharityDetailActivity
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.dashboard.washdetail.WashDetailActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.dorvetia.dorvetia2.views.myorders.detail.pay.PayActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.VisitorInfo
import zendesk.messaging.MessagingActivity
import zendesk.messaging.MessagingConfiguration

/**
 * Implements OrderEventListener so that OrderPresenter, which is built with this activity, can
 * report refreshes, updates, cancellations, reorders, completion and errors back to the screen.
 */
class OrderDetailActivity : BaseActivity(), OrderEventListener {

    /**
     * The order on screen. It is null until onCreate reads the "DATA" extra, and each presenter
     * callback that carries an order replaces it before redrawing. Most readers unwrap it with !!,
     * so they assume onCreate has already set it.
     */
    private var order: ParseObject? = null
    /**
     * Shared by the reorder, pay and show-map buttons. A tap within 1000 ms of the last tap on any
     * of them is ignored, and the time is stored even for an ignored tap. For example, taps at
     * 5000, 5600 and 6500 ms: the second and third are both ignored, because each gap is under a
     * second.
     */
    private var lastClickTime: Long = 0
    /**
     * Created together with the activity, with the activity itself as the listener, so callbacks
     * can arrive as soon as onCreate starts a refresh.
     */
    private var presenter: OrderPresenter = OrderPresenter(this)
    /**
     * Filled only through setAddress once loadAddress has fetched the address. Until then it is
     * null, and onOrderRefreshed builds its map intent from it.
     */
    private var addressObj: ParseObject? = null
    /**
     * The order price plus the extras, without the charity donation. cancelOrder checks it against
     * zero and the live chat note prints it. For example, a price of 5.0 with extras of 3.5 gives
     * 8.5.
     */
    private var totalPrice: Double = 0.0

    /**
     * The payment screen returns the updated order under "ORDER". It is handed to onOrderRefreshed
     * with false, so the screen redraws without opening the map.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check if this is the result from the payment screen
        if (requestCode == AppConfig.getPaymentRequestCode() && resultCode == RESULT_OK) {
            // Both !! unwrap the result: a RESULT_OK from the payment request code must carry the
            // intent and its "ORDER" extra.
            val order = data!!.getParcelableExtra<ParseObject>("ORDER")!!
            onOrderRefreshed(order, false)
        }
    }

    /**
     * The toolbar home item in onOptionsItemSelected also comes here, so both back paths behave
     * the same.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        setSupportActionBar(findViewById(R.id.toolbar))
        // An empty title keeps the toolbar free of text; the layout carries the order details.
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // This copy can be out of date. It is drawn at once, and the refresh below replaces it.
        order = intent.getParcelableExtra("DATA")
        // This screen may show the order just placed: only the order screens opened before it close.
        CheckoutActivity.isOrderPlaced = false

        // Update views
        updateOrderStatus()

        // Runs once per activity creation. Later redraws do not restart the truck animation.
        animateTruck()

        // With shouldOpenMap false, the presenter's answer arrives in onOrderRefreshed, which only
        // stores the order and redraws it.
        presenter.refreshOrder(order!!, false)
    }

    /**
     * Animate the truck across the screen
     */
    private fun animateTruck() {
        // Moves the truck a fraction of the screen width; for example, 1080 px / 2.4 = 450 px. In
        // Arabic the image is mirrored and the distance made negative, so the truck drives right
        // to left.
        var distance = (DorvetiaUtils.getScreenWidth() / 2.4f)
        if (AppConfig.getLanguage() == "ar") {
            findViewById<AppCompatImageView>(R.id.imageViewTruck).rotationY = 180f
            distance *= -1
        }
        val animTarget = TranslateAnimation(0f, distance, 0f, 0f)
        animTarget.duration = 2000
        // fillAfter keeps the truck where the 2-second animation ends instead of snapping back to
        // the start.
        animTarget.fillAfter = true
        animTarget.setInterpolator(this, android.R.anim.accelerate_interpolator)
        findViewById<AppCompatImageView>(R.id.imageViewTruck).startAnimation(animTarget)
    }

    /**
     * Update service times data
     */
    private fun updateServiceTimes() {
        // The start label passes 0 as the second formatTime argument; the service start label
        // below passes 50.
        val serviceTimeStr = DorvetiaUtils.formatTime(order!!.getInt("serviceTime"), 0)
        findViewById<DorvetiaTextView>(R.id.textViewStart).text = serviceTimeStr
        findViewById<DorvetiaTextView>(R.id.textViewServiceStart).text =
            DorvetiaUtils.formatTime(order!!.getInt("serviceTime"), 50)

        // serviceDuration holds hours as a fraction. A value of 1.5 splits into hours 1 and
        // minutes 30, and 2.25 into 2 and 15. The fraction is truncated, so 0.01 gives 0 minutes.
        val totalTime = order!!.getDouble("serviceDuration")
        val hours = totalTime.toInt()
        val minutes = ((totalTime - hours) * 60).toInt()

        // English labels keep their digits as built. Every other language passes the whole label
        // through localizeDigits.
        val english = AppConfig.getLanguage() == "en"

        // Picks the label shape. Both parts give "h, m" (for example "1 h, 30 m"), and a single
        // part gives only hours or only minutes. The label is empty when the duration is under one
        // minute.
        val label = when {
            hours > 0 && minutes > 0 -> when {
                english -> hours.toString() + " " + getString(R.string.h) + ", " + minutes + " " + getString(
                    R.string.m
                )
                else -> DorvetiaUtils.localizeDigits(
                    hours.toString() + " " + getString(
                        R.string.h
                    ) + ", " + minutes + " " + getString(R.string.m)
                )
            }
            hours > 0 -> when {
                english -> hours.toString() + " " + getString(R.string.h)
                else -> DorvetiaUtils.localizeDigits(hours.toString() + " " + getString(R.string.h))
            }
            minutes > 0 -> when {
                english -> minutes.toString() + " " + getString(R.string.m)
                else -> DorvetiaUtils.localizeDigits(minutes.toString() + " " + getString(R.string.m))
            }
            else -> ""
        }

        findViewById<DorvetiaTextView>(R.id.textViewServiceDuration).text = label

        // The end hour is the start hour plus the whole duration hours plus one, with the duration
        // minutes as the minute part. For example, serviceTime 9 with duration 1.5 gives
        // formatTime(10 + 1, 30).
        val finishTime = order!!.getInt("serviceTime") + hours + 1
        findViewById<DorvetiaTextView>(R.id.textViewServiceEnd).text = DorvetiaUtils.formatTime(finishTime, minutes)
    }

    /**
     * Update view with order data
     */
    private fun updateOrderStatus() {

        // Only "confirmed", "delivered" and "canceled" change the status texts. Any other status
        // leaves them as the layout or an earlier redraw set them.
        if (order?.getString("status") == "confirmed") {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.confirmed_arriving_in)
            updateDeliveryCountdown()
        } else if (order?.getString("status") == "delivered") {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.service_delivered)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text = getString(R.string.thank_you)

            try {
                // A clientRating of 0.0 counts as not yet rated. That case shows the rating panel;
                // any other value shows the saved rating instead.
                if (order?.getDouble("clientRating") == 0.0) {
                    // Builds the service end time from dayDate, serviceTime:serviceTimeMin:00,
                    // plus the whole hours of serviceDuration. The fraction of an hour is not
                    // added here.
                    val calendar: Calendar = Calendar.getInstance()
                    calendar.time = order?.getDate("dayDate")
                    calendar.set(
                        Calendar.HOUR_OF_DAY,
                        order!!.getInt("serviceTime")
                    )
                    calendar.set(
                        Calendar.MINUTE,
                        order!!.getInt("serviceTimeMin")
                    )
                    calendar.set(Calendar.SECOND, 0)

                    val finishHours = order!!.getDouble("serviceDuration").toInt()
                    calendar.add(
                        Calendar.HOUR,
                        finishHours
                    )
                    calendar.timeZone = TimeZone.getTimeZone(
                        DorvetiaUtils.getTimeZoneId(
                            AppConfig.countryCode()
                        )
                    )
                    // Counts whole days since the service ended, truncated. For an end at Monday
                    // 10:00, Wednesday 09:00 is 47 hours later, so 1 day, and the panel shows. At
                    // Wednesday 10:00 it is 2, and the panel stays as it was.
                    val diffDays = (DorvetiaUtils.getCurrentDate().time - calendar.timeInMillis) / (1000 * 60 * 60 * 24)

                    // This branch never hides the panel. Outside the window it keeps whatever
                    // visibility it already has, and an end time still in the future counts as
                    // under two days.
                    if (diffDays < 2) {
                        findViewById<ConstraintLayout>(R.id.layoutRate).visibility = View.VISIBLE
                    }

                    findViewById<DorvetiaTextView>(R.id.textViewReviewRating).visibility = View.GONE
                } else {
                    findViewById<DorvetiaTextView>(R.id.textViewReviewRating).visibility = View.VISIBLE
                    findViewById<DorvetiaTextView>(R.id.textViewReviewRating).text = String.format(
                        getString(R.string.review_5),
                        order?.getDouble("clientRating")?.let { DorvetiaUtils.formatRating(it) }
                    )
                }

                // Makes onPrepareOptionsMenu run again, so the call and chat items follow the
                // rating state just drawn.
                invalidateOptionsMenu()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (order?.getString("status") == "canceled") {
            // A cancelled order cannot be cancelled again, so the cancel link is hidden. The state
            // text is shown in red.
            findViewById<DorvetiaTextView>(R.id.textViewCancel).visibility = View.GONE
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.this_order_hasbeen_cancelled)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text = getString(R.string.cancelled)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).setTextColor(Color.RED)
        }

        // Order details
        findViewById<DorvetiaTextView>(R.id.textViewDate).text =
            DorvetiaUtils.fullDateFormat().format(order?.getDate("dayDate"))

        // Picasso shows the placeholder while the company logo loads and also when loading fails.
        val logo: ParseFile? = order?.getParseObject("companyObj")?.getParseFile("logo")
        Picasso.get().load(logo?.url).placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .into(findViewById<AppCompatImageView>(R.id.imgViewLogo))

        // Each entry in "items" is a "###"-separated string, and only the first entry is read. For
        // non-English languages with at least five fields (for example "a###b###c###d###e"), field
        // 4 becomes the item name. Otherwise field 2 is used.
        try {
            if (AppConfig.getLanguage() != "en" && order!!.getList<String>("items")!![0].split(
                    "###"
                ).size > 4
            ) {
                // fetchIfNeeded loads the vehicle from the server on this thread when its data is
                // not already present. The model is then shown with the Arabic company name
                // "nameAr".
                if (order?.getParseObject("vehicleObj") != null) {
                    findViewById<DorvetiaTextView>(R.id.textViewCartCompanyName).text =
                        order?.getParseObject("vehicleObj")?.fetchIfNeeded<ParseObject>()?.getString("model") + ", " + order?.getParseObject(
                            "companyObj"
                        )?.getString("nameAr")
                } else {
                    // Without a vehicle, field 0 is looked up as the name of a string resource and
                    // shown in translated form, followed by "nameAr".
                    findViewById<DorvetiaTextView>(R.id.textViewCartCompanyName).text =
                        getString(
                            DorvetiaUtils.getResourceId(
                                this@OrderDetailActivity,
                                order!!.getList<String>("items")!![0].split(
                                    "###"
                                )[0],
                                "string",
                                packageName
                            )
                        ) + ", " + order?.getParseObject(
                            "companyObj"
                        )?.getString("nameAr")
                }

                findViewById<DorvetiaTextView>(R.id.textViewCartItemName).text =
                    order!!.getList<String>("items")!![0].split("###")[4]
            } else {
                // In English, or when the entry has fewer than five fields, field 0 is shown as it
                // is, followed by the company "name".
                if (order?.getParseObject("vehicleObj") != null) {
                    findViewById<DorvetiaTextView>(R.id.textViewCartCompanyName).text =
                        order?.getParseObject("vehicleObj")?.fetchIfNeeded<ParseObject>()?.getString("model") + ", " + order?.getParseObject(
                            "companyObj"
                        )?.getString("name")
                } else {
                    findViewById<DorvetiaTextView>(R.id.textViewCartCompanyName).text =
                        order!!.getList<String>("items")!![0].split("###")[0] + ", " +
                                order?.getParseObject("companyObj")?.getString("name")
                }

                findViewById<DorvetiaTextView>(R.id.textViewCartItemName).text =
                    order!!.getList<String>("items")!![0].split("###")[2]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<DorvetiaTextView>(R.id.textViewPrice).text =
            order?.getDouble("price")?.let { DorvetiaUtils.formatPrice(it, this) }

        // Compares without case, so "COD" and "cod" both show the cash label. Any other value, or
        // a missing one, shows the knet label.
        if (order?.getString("paymentMethod").equals("cod", true)) {
            findViewById<DorvetiaTextView>(R.id.textViewPaymentType).text = getString(R.string.cash)
        } else {
            findViewById<DorvetiaTextView>(R.id.textViewPaymentType).text = getString(
                R.string.knet
            )
        }

        // Field 4 of each extra is read as its price, and every extra must parse as a number. For
        // example, extras priced "1.5" and "2" give 3.5 and the label "(2) extras".
        var extraTotalCost = 0.0
        if (order!!.has("extras")) {
            val extras = order!!.getList<String>("extras")
            if (extras!!.size > 0) {
                for (extra in extras) {
                    extraTotalCost += extra.split("###")[4].toDouble()
                }
                findViewById<DorvetiaTextView>(R.id.textViewExtra).text =
                    "(" + extras.size + ") " + getString(R.string.extras)
                findViewById<DorvetiaTextView>(R.id.textViewExtraPrice).text = DorvetiaUtils.formatPrice(
                    extraTotalCost,
                    this
                )

                // The extras dialog can only be opened when the list is non-empty, which
                // showExtrasDialog relies on when it unwraps the list.
                findViewById<ConstraintLayout>(R.id.layoutExtras).setOnClickListener {
                    showExtrasDialog()
                }
            } else {
                findViewById<DorvetiaTextView>(R.id.textViewExtra).text =
                    getString(R.string.no_extras)
            }
        } else {
            findViewById<DorvetiaTextView>(R.id.textViewExtra).text =
                getString(R.string.no_extras)
        }
        // Stored without the charity donation. The label below shows the same sum, and the charity
        // block may overwrite that label later with the donation included.
        totalPrice = order!!.getDouble("price") + extraTotalCost
        findViewById<DorvetiaTextView>(R.id.textViewTotal).text = DorvetiaUtils.formatPrice(
            order!!.getDouble("price") + extraTotalCost, this
        )

        // Each redraw fetches the address again and shows a progress dialog while the query runs.
        loadAddress()
        setupRatingButton()

        // Actions..
        findViewById<DorvetiaTextView>(R.id.textViewCancel).setOnClickListener {
            cancelOrder()
        }

        findViewById<ConstraintLayout>(R.id.layoutServiceDetails).setOnClickListener {
            showOrderDetailsDialog()
        }

        // Guarded by the shared lastClickTime. A progress dialog covers the presenter call, and
        // onReorderRequested or showError dismisses it.
        findViewById<DorvetiaButton>(R.id.buttonReOrder).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                showProgressDialog()
                presenter.reorder(order!!)
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        // The listener fires only on a change, so the bar keeps its layout value until touched.
        // Once the user moves it, it cannot drop below one star, which lets setupRatingButton read
        // a rating under 1 as "never touched".
        findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, _ ->
                if (rating < 1.0f) {
                    ratingBar.rating = 1.0f
                }
            }

        // Delivered and cancelled orders offer reorder. A confirmed order shows pay only while
        // "isPaid" is false, and every other status hides pay.
        if (order?.getString("status") == "delivered") {
            findViewById<DorvetiaButton>(R.id.buttonReOrder).visibility = View.VISIBLE
        } else if (order?.getString("status") == "canceled") {
            findViewById<DorvetiaButton>(R.id.buttonReOrder).visibility = View.VISIBLE
        } else if (order?.getString("status") == "confirmed") {
            if (!order!!.getBoolean("isPaid")) {
                findViewById<DorvetiaButton>(R.id.buttonPay).visibility = View.VISIBLE
            } else {
                findViewById<DorvetiaButton>(R.id.buttonPay).visibility = View.GONE
            }
        } else findViewById<DorvetiaButton>(R.id.buttonPay).visibility = View.GONE

        // The cancelled branch above does not touch the pay button, so it is hidden here.
        if (order?.getString("status") == "canceled") {
            findViewById<DorvetiaButton>(R.id.buttonPay).visibility = View.GONE
        }

        // The section is filled only when the campaign object already has its data. Nothing is
        // fetched here, so an unloaded campaign leaves the section as the layout sets it.
        val charityCampaignObj = order?.getParseObject("charityCampaignObj")
        if (charityCampaignObj != null) {
            try {
                if (charityCampaignObj.isDataAvailable) {
                    findViewById<ConstraintLayout>(R.id.layoutCharity).visibility = View.VISIBLE

                    Picasso.get().load(charityCampaignObj.getParseFile("icon")?.url)
                        .placeholder(
                            R.drawable.placeholder
                        )
                        .error(R.drawable.placeholder)
                        .into(findViewById<AppCompatImageView>(R.id.imgViewCharity))

                    findViewById<DorvetiaTextView>(R.id.textViewCharityActionTitle).text = if (
                        AppConfig.getLanguage() == "en"
                    ) {
                        charityCampaignObj.getString("actionTitleEn")
                    } else {
                        charityCampaignObj.getString("actionTitleAr")
                    }

                    findViewById<DorvetiaTextView>(R.id.textViewCharityTitle).text = if (
                        AppConfig.getLanguage() == "en"
                    ) {
                        charityCampaignObj.getString("titleEn")
                    } else {
                        charityCampaignObj.getString("titleAr")
                    }

                    findViewById<DorvetiaTextView>(R.id.textViewCharityAmount).text = DorvetiaUtils.formatPrice(
                        order!!.getDouble("charityDonation"), this
                    )

                    // Overwrites the total label to include the donation; for example, 8.5 + 1.0
                    // shows 9.5. The totalPrice field keeps 8.5.
                    findViewById<DorvetiaTextView>(R.id.textViewTotal).text = DorvetiaUtils.formatPrice(
                        order!!.getDouble(
                            "price"
                        ) + extraTotalCost + order!!.getDouble("charityDonation"), this
                    )

                    findViewById<ConstraintLayout>(R.id.layoutCharity).setOnClickListener {
                        val intent =
                            Intent(this@OrderDetailActivity, CharityDetailActivity::class.java)
                        intent.putExtra("CHARITY", charityCampaignObj)
                        startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The total sent to the payment screen includes the donation. extraTotalCost is captured
        // from the redraw that set this listener. The result comes back through onActivityResult
        // under the same request code.
        findViewById<DorvetiaButton>(R.id.buttonPay).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val intent =
                    Intent(
                        this@OrderDetailActivity,
                        PayActivity::class.java
                    )
                intent.putExtra("ORDER", getOrder())
                intent.putExtra(
                    "TOTAL",
                    getOrder()!!.getDouble("price") + extraTotalCost + getOrder()!!.getDouble(
                        "charityDonation"
                    )
                )
                startActivityForResult(intent, AppConfig.getPaymentRequestCode())
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        findViewById<AppCompatImageView>(R.id.imgViewMap).setOnClickListener {
            // Refreshes first, with shouldOpenMap true, so onOrderRefreshed builds the map intent
            // from the newest trackStatus.
            presenter.refreshOrder(getOrder()!!, true)
        }

        updateServiceTimes()

        // Only tappable in practice when the saved-rating label is visible, which happens for
        // rated delivered orders.
        findViewById<DorvetiaTextView>(R.id.textViewReviewRating).setOnClickListener {
            showReviewDialog()
        }
    }

    /**
     * Show the time left until the service starts
     */
    private fun updateDeliveryCountdown() {
        // Calculate countdown time
        val calendar: Calendar = Calendar.getInstance(
            TimeZone.getTimeZone(
                DorvetiaUtils.getTimeZoneId(
                    AppConfig.countryCode()
                )
            )
        )
        // Both calendars use the time zone of the configured country, so the hour and minute
        // fields set below are read in that zone.
        calendar.time = order?.getDate("dayDate")
        calendar.set(Calendar.HOUR_OF_DAY, order!!.getInt("serviceTime"))
        calendar.set(Calendar.MINUTE, order!!.getInt("serviceTimeMin"))

        val today: Calendar = Calendar.getInstance(
            TimeZone.getTimeZone(
                DorvetiaUtils.getTimeZoneId(
                    AppConfig.countryCode()
                )
            )
        )
        today.time = DorvetiaUtils.getCurrentDate()

        // The countdown is split from milliseconds. For 95,400,000 ms (26 h 30 min), days is 1,
        // hours 2 and minutes 30, so the label shows days and hours. For 45 minutes, the label
        // says arriving soon and the status line is hidden.
        val timeDiff = calendar.timeInMillis - today.timeInMillis

        val days = (timeDiff / (60 * 60 * 1000 * 24)).toInt()
        // 24L makes this multiplication use Long arithmetic before the subtraction.
        val hours = (timeDiff - 60 * 60 * 1000 * 24L * days) / (60 * 60 * 1000)
        // Total minutes modulo 60 keeps the sign of timeDiff. For example, 30 minutes past the
        // start gives -30, so the pending update message is shown.
        val minutes = timeDiff / (60 * 1000) % 60

        if (days > 0) {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text =
                if (AppConfig.getLanguage() == "en") days.toString() + getString(
                    R.string.days
                ) + (hours).toString() + getString(R.string.h) else DorvetiaUtils.localizeDigits(
                    days.toString()
                ) + getString(R.string.days) + hours.toString() + getString(R.string.h)
        } else if (hours > 0) {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text =
                if (AppConfig.getLanguage() == "en") hours.toString() + getString(R.string.h) else DorvetiaUtils.localizeDigits(
                    hours.toString()
                ) + getString(R.string.h)
        } else if (minutes > 0) {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text =
                getString(R.string.arriving_soon)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).visibility = View.GONE
        }

        // Division truncates toward zero, so less than one minute past the start gives zero for
        // both values and no branch applies.
        if (hours < 0 || minutes < 0) {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryThank).text =
                getString(R.string.pending_status_update)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).visibility = View.GONE
        }

        // The cancel link is made visible only while at least an hour remains. This method never
        // hides it.
        if (days > 0) {
            findViewById<DorvetiaTextView>(R.id.textViewCancel).visibility =
                View.VISIBLE
        } else if (hours >= 1) {
            findViewById<DorvetiaTextView>(R.id.textViewCancel).visibility =
                View.VISIBLE
        }
    }

    /**
     * Set up the rate button that asks for a comment and submits the rating
     */
    private fun setupRatingButton() {
        // Each tap builds a new comment dialog. A bar below one star has not been touched, because
        // the rating listener lifts any change to at least 1.
        findViewById<DorvetiaButton>(R.id.btnOrder).setOnClickListener {
            val ratingBar = findViewById<RatingBar>(R.id.ratingBar)

            if (ratingBar.rating < 1) {
                val msg = getString(R.string.please_select_rating_before_you_proceed)
                DorvetiaUtils.showMessage(
                    msg,
                    this@OrderDetailActivity
                )
            } else {
                val dialog = Dialog(this@OrderDetailActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_comment)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )

                dialog.findViewById<DorvetiaButton>(R.id.btnCancel).setOnClickListener {
                    dialog.dismiss()
                }

                dialog.findViewById<DorvetiaButton>(R.id.btnConfirm).setOnClickListener {
                    showProgressDialog()
                    // The rating is truncated to a whole number, so 3.5 stars is sent as 3. The
                    // comment dialog stays open; the progress dialog covers the call.
                    presenter.rateOrder(
                        getOrder()!!, findViewById<RatingBar>(
                            R.id.ratingBar
                        ).rating.toInt(), dialog.findViewById<DorvetiaEditText>(
                            R.id.editTextComment
                        ).text.toString()
                    )
                }

                dialog.show()
            }
        }
    }

    /**
     * Open live chat to communicate the client with support team
     */
    private fun openLiveChat() {
        // Agent availability is turned off for this chat configuration.
        val chatConfiguration = ChatConfiguration.builder().withAgentAvailabilityEnabled(false).build()
        val profileProvider = Chat.INSTANCE.providers()!!.profileProvider()
        val chatProvider = Chat.INSTANCE.providers()!!.chatProvider()

        // The visitor name and phone fall back to "Unknown" when they are missing or empty. The
        // account username is used as the email.
        val visitorInfo = VisitorInfo.builder()
            .withName(
                ParseUser.getCurrentUser().getString("fullName").let { name ->
                    if (name == null || name.isEmpty()) "Unknown" else name
                }
            )
            .withEmail(ParseUser.getCurrentUser().username)
            .withPhoneNumber(
                ParseUser.getCurrentUser().getString("phone").let { phone ->
                    if (phone == null || phone.isEmpty()) "Unknown" else phone
                }
            )
            .build()

        // Gives support agents a one-line summary of the company, status, date, hour, total
        // without the donation, and the payment method in upper case.
        val contextNote = String.format(
            "• %s (%s) => Order (%s) at (%s) for %s",
            order?.getParseObject("companyObj")?.getString("name"),
            order?.getString("status"),
            DorvetiaUtils.dateFormat().format(order?.getDate("dayDate")),
            DorvetiaUtils.formatHour(order?.getInt("serviceTime")!!, "en"),
            DorvetiaUtils.formatPrice(totalPrice, this) + ", " + order!!.getString("paymentMethod")
                ?.uppercase(Locale.getDefault())
        )

        // The note, visitor info and department are set before the messaging screen opens, so the
        // chat starts with them.
        profileProvider.setVisitorNote(contextNote, null)
        profileProvider.setVisitorInfo(visitorInfo, null)
        chatProvider.setDepartment("Contact", null)

        val builder: MessagingConfiguration.Builder = MessagingActivity.builder()
        builder.withEngines(ChatEngine.engine())
        builder.show(this, chatConfiguration)
        // Records through the presenter that the client opened live chat for this order.
        presenter.logOrderEvent(order!!, "Live Chat presented by the client")
    }

    /**
     * Show order details dialog
     */
    private fun showOrderDetailsDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_order_details)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Shows field 0 of the first item entry.
        dialog.findViewById<DorvetiaTextView>(R.id.textViewType).text = order?.getList<String>(
            "items"
        )!![0].split("###")[0]

        // Reads the language from the saved preferences, defaulting to "en". For non-English with
        // more than four fields, field 5 is the description; otherwise field 3.
        if (getPreferences()?.getString(
                AppConfig.PrefKeys.languageKey(),
                "en"
            ) != "en" && order?.getList<String>("items")!![0].split("###").size > 4
        ) {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewDescription).text = order?.getList<String>(
                "items"
            )!![0].split("###")[5]
        } else {
            dialog.findViewById<DorvetiaTextView>(R.id.textViewDescription).text = order?.getList<String>(
                "items"
            )!![0].split("###")[3]
        }

        dialog.findViewById<DorvetiaButton>(R.id.btnDone).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Show extras dialog
     */
    private fun showExtrasDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_extras)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.findViewById<RecyclerView>(R.id.recyclerViewExtras).layoutManager =
            LinearLayoutManager(this@OrderDetailActivity)
        // The adapter receives the raw "###" strings of the extras.
        dialog.findViewById<RecyclerView>(R.id.recyclerViewExtras).adapter =
            ExtrasAdapter(
                order?.getList("extras")!!
            )

        dialog.findViewById<DorvetiaButton>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Show review dialog
     */
    private fun showReviewDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_review)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.findViewById<DorvetiaButton>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // The saved comment replaces the layout text only when it is not blank.
        if(!order?.getString("clientRatingComment").isNullOrBlank()){
            dialog.findViewById<AppCompatTextView>(R.id.textViewComment).text = order?.getString("clientRatingComment")
        }

        // The remove button is hidden only when the saved rating is exactly 5.0.
        if (order?.getDouble("clientRating") == 5.0) {
            dialog.findViewById<DorvetiaButton>(R.id.buttonRemove).visibility = View.GONE
        }

        // The dialog closes before the presenter call, so only the progress dialog stays while the
        // rating is removed.
        dialog.findViewById<DorvetiaButton>(R.id.buttonRemove).setOnClickListener {
            dialog.dismiss()
            showProgressDialog()
            presenter.removeRating(getOrder()!!)
        }

        dialog.show()
    }

    /**
     * Load the order address and show it with a map preview
     */
    private fun loadAddress() {
        showProgressDialog()
        // Fetches the order's address by its objectId. include("areaObj") brings the area along,
        // so its location can stand in when the address has none.
        val query = ParseQuery.getQuery<ParseObject>("Address")
        query.include("areaObj")
        query.getInBackground(
            order?.getParseObject("addressObj")?.objectId
        ) { objects, e ->
            dismissProgressDialog()
            // On failure only the progress dialog is closed. The location text, the map image and
            // the show-map listener keep their earlier state.
            if (e == null) {
                setAddress(objects)
                // Puts the fully loaded address back into the order, so later reads of
                // "addressObj" find its data.
                order?.put("addressObj", objects)

                // Updated address data
                findViewById<DorvetiaTextView>(R.id.textViewLocation).text = DorvetiaUtils.formatAddress(
                    objects,
                    AppConfig.getLanguage()
                )
                try {
                    val lat = objects.getParseGeoPoint("location")?.latitude
                    val lng = objects.getParseGeoPoint("location")?.longitude

                    // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates,
                    // whatever the device locale is.
                    Picasso.get().load(
                        String.format(
                            Locale.ENGLISH,
                            "https://maps.googleapis.com/maps/api/staticmap?" +
                                    "center=%f,%f&zoom=16&size=500x300&maptype=roadmap&markers=size:mid%s" +
                                    "color:0x50B1E5%s%f,%f&key=%s",
                            lat, lng, "%7C", "%7C", lat, lng, getString(R.string.google_api_key)
                        )
                    ).into(
                        findViewById<AppCompatImageView>(R.id.imgViewMap)
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Guarded by the shared lastClickTime. The map is opened in navigate mode with the
                // address and its area.
                findViewById<LinearLayout>(R.id.layoutShowMap).setOnClickListener {
                    if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                        val intent = Intent(this@OrderDetailActivity, MapActivity::class.java)
                        intent.putExtra("AREA", objects.getParseObject("areaObj"))
                        intent.putExtra("NAVIGATE", true)
                        intent.putExtra("ADDRESS", objects)
                        val point = objects.getParseGeoPoint("location")
                        // The coordinates travel as strings. When the address has no location, the
                        // area's location is used. If the area has none either, toString on null
                        // sends the text "null".
                        if (point != null) {
                            intent.putExtra("LAT", point.latitude.toString())
                            intent.putExtra("LONG", point.longitude.toString())
                        } else {
                            intent.putExtra(
                                "LAT",
                                objects.getParseObject(
                                    "areaObj"
                                )?.getParseGeoPoint("location")?.latitude.toString()
                            )
                            intent.putExtra(
                                "LONG",
                                objects.getParseObject(
                                    "areaObj"
                                )?.getParseGeoPoint("location")?.longitude.toString()
                            )
                        }
                        startActivity(intent)
                    }
                    lastClickTime = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /**
     * Call the company, asking for the call permission first when needed
     */
    private fun callCompany() {
        // Asks for CALL_PHONE at run time only on Android 6.0 and later when it is not yet
        // granted. onRequestPermissionsResult then places the call.
        if ((ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CALL_PHONE), AppConfig.getCallPermissionRequestCode()
            )
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:" + order?.getParseObject("companyObj")?.getString("contactNumber"))
                )
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Places the call only for this request code, and only when the first result is a grant.
        if (requestCode == AppConfig.getCallPermissionRequestCode() && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(
                Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:" + order?.getParseObject("companyObj")?.getString("contactNumber"))
                )
            )
        }
    }

    /**
     * Cancel the order, asking for a refund or credit when it is already paid
     */
    private fun cancelOrder() {
        // A paid, non-loyalty order with a non-zero total lets the client choose "Refund" or
        // "Credit". Every other order gets a plain confirmation that sends an empty reason.
        if (order!!.getBoolean("isPaid") && !order!!.getBoolean("isLoyalty") && totalPrice != 0.0) {

            val dialog = Dialog(this@OrderDetailActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialog_cancel_order)
            dialog.findViewById<DorvetiaButton>(R.id.btnRefund).setOnClickListener {
                dialog.dismiss()
                showProgressDialog()
                presenter.cancelOrder(getOrder()!!, "Refund")
            }

            dialog.findViewById<DorvetiaButton>(R.id.btnCredit).setOnClickListener {
                dialog.dismiss()
                showProgressDialog()
                presenter.cancelOrder(getOrder()!!, "Credit")
            }

            dialog.findViewById<DorvetiaTextView>(R.id.textViewDismiss).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()

            // This dialog is sized after show, while the other dialogs here are sized before it.
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        } else {
            DorvetiaUtils.showConfirmDialog(
                this@OrderDetailActivity,
                getString(R.string.alert),
                getString(
                    R.string.are_you_sure_you_want_to_cancel_order
                ),
                getString(R.string.cancel_order),
                getString(android.R.string.cancel),
                object : DialogCallback {
                    override fun onConfirm() {
                        showProgressDialog()
                        presenter.cancelOrder(getOrder()!!, "")
                    }
                })
        }
    }

    /**
     * Called when the order has been updated
     */
    override fun onOrderUpdated(order: ParseObject) {
        // Replaces the order and redraws it. The result carries the list "POSITION" from the
        // launching intent (0 when absent) and the new order. The screen stays open.
        this.order = order
        updateOrderStatus()

        val intent = Intent()
        intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0))
        intent.putExtra("ORDER", order)
        setResult(RESULT_OK, intent)
    }

    override fun onOrderCompleted() {
        // Closes the progress dialog started by the rating confirm or the cancel flow before
        // leaving.
        dismissProgressDialog()

        // The Play in-app review is requested only when the bar shows five whole stars.
        if (findViewById<RatingBar>(R.id.ratingBar).rating.toInt() == 5) {
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // request success
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this@OrderDetailActivity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // Nothing to handle when the review flow ends
                    }
                }
            }
        }

        // Runs right after the review request starts, without waiting for the review flow to
        // finish.
        finish()
    }

    /**
     * A String is shown as it is and an Int is read as a string resource id. Any other type only
     * closes the progress dialog.
     */
    override fun showError(msg: Any) {
        dismissProgressDialog()

        if (msg is String) {
            DorvetiaUtils.showMessage(
                msg, this
            )
        } else if (msg is Int) {
            val text = getString(
                msg
            )
            DorvetiaUtils.showMessage(
                text, this
            )
        }
    }

    /**
     * Every refresh replaces the order and redraws it. The map opens only when the map image asked
     * for it.
     */
    override fun onOrderRefreshed(order: ParseObject, shouldOpenMap: Boolean) {
        this.order = order
        updateOrderStatus()

        // Open the map when requested
        if (shouldOpenMap) {
            val intent = Intent(this, MapActivity::class.java)
            // addressObj is null until loadAddress has finished, so a tap before then sends no
            // address.
            intent.putExtra("ADDRESS", addressObj)

            // Coordinates come from the address location, or else from its area. When neither the
            // location nor an area exists, no coordinates are added.
            if (addressObj?.getParseGeoPoint("location") != null) {
                intent.putExtra("LAT", addressObj?.getParseGeoPoint("location")!!.latitude.toString())
                intent.putExtra(
                    "LONG",
                    addressObj?.getParseGeoPoint("location")!!.longitude.toString()
                )
            } else {
                if (addressObj?.getParseObject("areaObj") != null) {
                    intent.putExtra(
                        "LAT",
                        addressObj?.getParseObject("areaObj")?.getParseGeoPoint("location")!!.latitude.toString()
                    )
                    intent.putExtra(
                        "LONG",
                        addressObj?.getParseObject("areaObj")?.getParseGeoPoint("location")!!.longitude.toString()
                    )
                }
            }

            // Only a trackStatus of "driving" opens live tracking with the order. Any other value,
            // or none, opens navigation to the address.
            if (this.order?.getString("trackStatus") != null) {
                if (this.order?.getString("trackStatus") == "driving") {
                    intent.putExtra("ORDER", this.order)
                    intent.putExtra("TRACK", true)
                } else {
                    intent.putExtra("NAVIGATE", true)
                }
            } else {
                intent.putExtra("NAVIGATE", true)
            }

            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_order_detail, menu)
        val menuItem = menu?.findItem(R.id.action_call)
        // Hides the call item when the company does not offer calls. The !! needs the order to
        // have a companyObj.
        if (!order?.getParseObject("companyObj")?.getBoolean("isCallAvailable")!! && menuItem != null) {
            menuItem.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // A rated delivered order shows neither call nor chat. Otherwise chat is shown, and call
        // is shown when the company offers it. The else branch never hides the call item.
        if (order?.getString("status") == "delivered" && order?.getDouble("clientRating") != 0.0) {
            menu?.findItem(R.id.action_call)?.isVisible = false
            menu?.findItem(R.id.action_live_chat)?.isVisible = false
        } else {
            menu?.findItem(R.id.action_live_chat)?.isVisible = true

            if (order?.getParseObject(
                    "companyObj"
                )?.getBoolean("isCallAvailable")!! && menu != null
            ) {
                menu.findItem(R.id.action_call)?.isVisible = true
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_live_chat) {
            openLiveChat()

        } else if (item.itemId == R.id.action_call) {
            callCompany()
        }

        // The super result is returned for every item, including the ones handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called when the order has been cancelled
     */
    override fun onOrderCancelled(order: ParseObject) {
        // The message is shown before the redraw; dismissing the progress dialog follows the
        // redraw.
        DorvetiaUtils.showMessage(
            getString(R.string.order_cancelled), this
        )

        this.order = order

        updateOrderStatus()
        dismissProgressDialog()

        // Same result contract as onOrderUpdated: "POSITION" from the launching intent plus the
        // cancelled order.
        val intent = Intent()
        intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0))
        intent.putExtra("ORDER", order)
        setResult(RESULT_OK, intent)
    }

    /**
     * Implement reorder
     */
    override fun onReorderRequested(offer: ParseObject, items: List<ParseObject>?) {
        dismissProgressDialog()
        // Opens the offer screen for a new order from the same offer and company. It passes
        // CLEAR_CART and REORDER as true and field 0 of the first item as VEHICLE_TYPE.
        val intent = Intent(this, WashDetailActivity::class.java)
        intent.putExtra("OFFER", offer)
        intent.putExtra("COMPANY", offer.getParseObject("companyObj"))
        intent.putExtra("TIME", -1)
        intent.putExtra("DATE", "")
        intent.putExtra("MIN", 0)
        intent.putExtra("CLEAR_CART", true)
        intent.putExtra("REORDER", true)
        intent.putExtra("VEHICLE_TYPE", order?.getList<String>("items")!![0].split("###")[0])
        startActivity(intent)
    }

    fun getPresenter(): OrderPresenter {
        return presenter
    }

    /**
     * Returns the current field, so handlers read the order of the latest redraw when they run.
     */
    fun getOrder(): ParseObject? {
        return order
    }

    /**
     * Called from the loadAddress callback; onOrderRefreshed reads the value when it opens the
     * map.
     */
    fun setAddress(address: ParseObject) {
        addressObj = address
    }

    override fun onResume() {
        super.onResume()

        // CheckoutActivity.isOrderPlaced is a shared static flag. onCreate clears it for this
        // instance, so a later order placed elsewhere, such as through reorder, closes this screen
        // when the user returns to it.
        if (CheckoutActivity.isOrderPlaced) {
            finish()
        }
    }
}
