/*
 * Lets a business user pick a date range and an order category, loads the matching orders page by
 * page through SalesReportPresenter, and sums them up in a dialog. A Get Report click saves the
 * range to preferences, clears the gathered orders, normalizes both dates through the server date
 * format and asks for offset 0. onOrdersLoaded appends each page and keeps asking while pages come
 * back full. Once a page is not full, showSalesReport totals the orders by payment method, vehicle
 * type and commission. The orders list and the reportStart/reportEnd pair are shared across these
 * calls and must be set before the first fetch.
 */
package com.dorvetia.dorvetia2.business.views.salesreport

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.widget.RadioButton
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseUser

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class BusinessSalesAndReportActivity : BaseActivity(), SalesReportView {

    /**
     * The chosen range: restored from preferences in onCreate, changed by the date listeners, and
     * read when a report is requested.
     */
    val calendarStart = Calendar.getInstance()
    val calendarEnd = Calendar.getInstance()
    val orders = arrayListOf<ParseObject>()
    // The first page's range; later pages of the same report use it too.
    private var reportStart = Date()
    private var reportEnd = Date()

    val presenter = SalesReportPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_sales_and_report)
        setSupportActionBar(findViewById(R.id.toolbar_business_sales_report))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""

        // With no saved value, both ends default to DorvetiaUtils' current date.
        calendarStart.timeInMillis = preferences!!.getLong(AppConfig.PrefKeys.reportStartKey(), DorvetiaUtils.getCurrentDate().time)
        calendarEnd.timeInMillis = preferences!!.getLong(AppConfig.PrefKeys.reportEndKey(), DorvetiaUtils.getCurrentDate().time)

        this.findViewById<TextView>(R.id.textViewStartDate).text = getString(R.string.from) + ": " + SimpleDateFormat("EEE, MMM dd, yyyy", DorvetiaUtils.locale()).format(calendarStart.time)
        this.findViewById<TextView>(R.id.textViewEndDate).text = getString(R.string.to) + ": " + SimpleDateFormat("EEE, MMM dd, yyyy", DorvetiaUtils.locale()).format(calendarEnd.time)

        // The picker always opens on the current date, not on the stored start date.
        this.findViewById<CardView>(R.id.start_calender_cv).setOnClickListener({
            val cal = Calendar.getInstance()
            cal.time = DorvetiaUtils.getCurrentDate()
            DatePickerDialog(this, startDateListener,
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH],
                    cal[Calendar.DAY_OF_MONTH]).show()
        })

        this.findViewById<CardView>(R.id.end_calender_cv).setOnClickListener({
            val cal = Calendar.getInstance()
            cal.time = DorvetiaUtils.getCurrentDate()
            DatePickerDialog(this, endDateListener,
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH],
                    cal[Calendar.DAY_OF_MONTH]).show()
        })

        findViewById<CardView>(R.id.get_report_btn).setOnClickListener {


            preferences?.putLong(AppConfig.PrefKeys.reportStartKey(), calendarStart.timeInMillis)
            preferences?.putLong(AppConfig.PrefKeys.reportEndKey(), calendarEnd.timeInMillis)

            // Any state other than the all-orders or dorvetia radio being checked maps to "sp",
            // including when no radio is checked.
            val type = if (findViewById<RadioButton>(R.id.radioAllOrders).isChecked) "all" else if (findViewById<RadioButton>(R.id.radioDorvetiaOrders).isChecked) "dorvetia" else "sp"


            showProgressDialog()
            // onOrdersLoaded only appends, so without this clear a second report would also count
            // the previous report's orders.
            orders.clear()
            // Formatting and then parsing with serverDateFormat keeps only the fields its pattern
            // carries, so every page is asked for with the same normalized bounds.
            reportStart = DorvetiaUtils.serverDateFormat().parse(DorvetiaUtils.serverDateFormat().format(calendarStart.time))!!
            reportEnd = DorvetiaUtils.serverDateFormat().parse(DorvetiaUtils.serverDateFormat().format(calendarEnd.time))!!
            presenter.fetchOrders(0, reportStart, reportEnd, type)
        }

        if (AppConfig.getLanguage() == "en") {
            // English shows the company's "name" field; every other language shows "nameAr".
            findViewById<RadioButton>(R.id.radioSalesOrders).text = String.format(getString(R.string.s_sales_orders), ParseUser.getCurrentUser().getParseObject("companyObj")?.fetchIfNeeded<ParseObject>()?.getString("name"))
        } else {
            findViewById<RadioButton>(R.id.radioSalesOrders).text = String.format(getString(R.string.s_sales_orders), ParseUser.getCurrentUser().getParseObject("companyObj")?.fetchIfNeeded<ParseObject>()?.getString("nameAr"))
        }
    }

    /**
     * Copies only the year, month and day into calendarStart, so its time of day stays as it was;
     * the month is zero-based as DatePickerDialog supplies it.
     */
    val startDateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        calendarStart[Calendar.YEAR] = year
        calendarStart[Calendar.MONTH] = month
        calendarStart[Calendar.DATE] = day
        this.findViewById<TextView>(R.id.textViewStartDate).text = getString(R.string.from) + ": " + SimpleDateFormat("EEE, MMM dd, yyyy", DorvetiaUtils.locale()).format(calendarStart.time)
    }

    val endDateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        calendarEnd[Calendar.YEAR] = year
        calendarEnd[Calendar.MONTH] = month
        calendarEnd[Calendar.DATE] = day
        this.findViewById<TextView>(R.id.textViewEndDate).text = getString(R.string.to) + ": " + SimpleDateFormat("EEE, MMM dd, yyyy", DorvetiaUtils.locale()).format(calendarEnd.time)
    }

    private fun showSalesReport() {
        var otherSalesCount = 0
        var knetSalesCount = 0
        var ccSalesCount = 0
        var promoSalesCount = 0
        var otherSalesTotal = 0.0
        var knetSalesTotal = 0.0
        var ccSalesTotal = 0.0
        var promoSalesTotal = 0.0

        var sedanCarsCount = 0
        var suvCarsCount = 0
        var cuvCarsCount = 0
        var motorcycleCount = 0
        var boatCount = 0

        var extrasCount = 0

        var commissionsTotal = 0.0
        orders.forEach({
            // Items and extras are "###"-separated records
            val price = it.getDouble("price")
            // The second field of the first items record is the gift cap; for example "sedan###5"
            // gives 5.0. An empty or missing items list throws here.
            val maximumGift = it.getList<String>("items")!![0].split("###")[1].toDouble()
            var itemsPrice = 0.0
            var commission = 0.0
            if (it.containsKey("extras") && it.getList<String>("extras") != null) {
                it.getList<String>("extras")!!.forEach {
                    // Field 4 is the extra's price and field 4 times field 5 is its commission;
                    // "a###b###c###d###2.5###0.1" adds 2.5 to itemsPrice and 0.25 to commission.
                    itemsPrice = itemsPrice + it.split("###")[4].toDouble()
                    commission = commission + (it.split("###")[4].toDouble() * it.split("###")[5].toDouble())
                    extrasCount = extrasCount.inc()
                }
            }
            // Each order lands in exactly one payment bucket, counted with its price plus its
            // extras.
            when (it.getString("paymentMethod")) {
                "knet" -> {
                    knetSalesCount = knetSalesCount.inc()
                    knetSalesTotal = knetSalesTotal.plus(price + itemsPrice)
                }
                "cc" -> {
                    ccSalesCount = ccSalesCount.inc()
                    ccSalesTotal = ccSalesTotal.plus(price + itemsPrice)
                }
                "promo" -> {
                    promoSalesCount = promoSalesCount.inc()
                    promoSalesTotal = promoSalesTotal.plus(price + itemsPrice)
                }
                else -> {
                    otherSalesCount = otherSalesCount.inc()
                    otherSalesTotal = otherSalesTotal.plus(price + itemsPrice)
                }
            }

            // The vehicle type comes from the first field of the first items record; any other
            // value leaves all five vehicle counts unchanged.
            when (it.getList<String>("items")!![0].split("###")[0]) {
                "sedan" -> {
                    sedanCarsCount = sedanCarsCount.inc()
                }
                "suv" -> {
                    suvCarsCount = suvCarsCount.inc()
                }
                "cuv" -> {
                    cuvCarsCount = cuvCarsCount.inc()
                }
                "motorcycle" -> {
                    motorcycleCount = motorcycleCount.inc()
                }
                "boat" -> {
                    boatCount = boatCount.inc()
                }

            }


            // Caps the order's gift at maximumGift.
            val gift = if (it.getDouble("gift") <= maximumGift) it.getDouble("gift") else maximumGift
            commissionsTotal = commissionsTotal.plus(

                    (
                            (if ((it.getDouble("SPDiscount") > 0 || it.getDouble("discount") > 0)) {
                                maximumGift.times((1.0.minus(it.getDouble("SPDiscount"))))
                                        .times((it.getDouble("commission") - it.getDouble("discount")))
                            } else {
                                if (gift > 0) (price + gift).times(it.getDouble("commission")).minus(gift) else price.times(it.getDouble("commission"))
                            })
                                    + commission))
        })
        // The progress dialog opened on the report click is closed only after the summary dialog
        // is shown.
        SalesReportDialog.newInstance(otherSalesCount, knetSalesCount, ccSalesCount, promoSalesCount, otherSalesTotal, knetSalesTotal, ccSalesTotal, promoSalesTotal, sedanCarsCount, suvCarsCount, cuvCarsCount, motorcycleCount, boatCount, extrasCount, commissionsTotal).show(supportFragmentManager, "dialog")
        dismissProgressDialog()
    }

    override fun onOrdersLoaded(orders: List<ParseObject>) {
        // Adds the page to the shared list, whose size sets the next offset.
        this.orders.addAll(orders)
        // A full page of 1000 means more orders may remain, so the next page is requested
        if (orders.size == 1000) {

            // The category is read again from the radios when each page arrives, so changing the
            // selection between pages changes the filter for the later pages.
            val type = if (findViewById<RadioButton>(R.id.radioAllOrders).isChecked) "all" else if (findViewById<RadioButton>(R.id.radioDorvetiaOrders).isChecked) "dorvetia" else "sp"

            // The offset is the number of orders gathered so far; after two full pages it is 2000.
            presenter.fetchOrders(this.orders.size, reportStart, reportEnd, type)
        } else {
            showSalesReport()
        }
    }

    /**
     * On failure only the progress dialog closes; orders already gathered stay in the list until
     * the next report click clears them, and no report is shown.
     */
    override fun onError(msg: String) {
        dismissProgressDialog()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> onBackPressed()
            else -> {
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
