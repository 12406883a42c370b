/*
 * onCreate reads the extras and asks the presenter to fetch the order again. Each presenter call
 * is preceded by showProgressDialog, and each of the three view callbacks dismisses it.
 * onOrderLoaded replaces the held order, and the deliver, reschedule and driver flows all work on
 * that held copy. Driver assignment happens on another screen; on return, the order is fetched and
 * bound again.
 */
package com.dorvetia.dorvetia2.business.views.orderdetail

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.assigndriver.BusinessAssignDriverActivity
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.business.views.orders.OrderSummary
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_order_detail.*
import java.util.Calendar

/**
 * One order of the company: its day and hour, package, prices, customer, address and driver, with
 * the company's actions on a confirmed order (deliver, reschedule, assign a driver). Started with ORDER and
 * POSITION, and ACTION "DELIVER" or "RESCHEDULE" to start that action at once. Once a change is
 * saved, the result carries the updated ORDER and the same POSITION.
 */
class BusinessOrderDetailActivity : BaseActivity(), BusinessOrderDetailView {

    /**
     * The presenter reports back to this activity through BusinessOrderDetailView.
     */
    private val presenter = BusinessOrderDetailPresenter(this)
    /**
     * The order is null until onCreate reads ORDER, and each later order!! relies on it being set.
     */
    private var order: ParseObject? = null
    // The ACTION extra, run once, after the first refresh.
    private var pendingAction: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_order_detail)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        order = intent.getParcelableExtra("ORDER")
        pendingAction = intent.getStringExtra("ACTION")

        buttonDeliverOrder.setOnClickListener { confirmDelivery() }
        buttonRescheduleOrder.setOnClickListener { pickNewDay() }
        buttonAssignDriver.setOnClickListener {
            val intent = Intent(this, BusinessAssignDriverActivity::class.java)
            intent.putExtra("ORDER", order)
            // REQUEST_ASSIGN_DRIVER is the code onActivityResult uses to know when to refresh
            // after the drivers screen.
            startActivityForResult(intent, REQUEST_ASSIGN_DRIVER)
        }

        // The order is shown once it is fetched again with its customer, address and driver.
        showProgressDialog()
        // The ORDER extra is required: without it, this call throws.
        presenter.refreshOrder(order!!)
    }

    /**
     * bindOrder runs after every load and every save, so all fields and the action buttons follow
     * the order's current status.
     */
    private fun bindOrder(order: ParseObject) {
        val english = AppConfig.getLanguage() == "en"
        textViewDetailStatus.text = OrderSummary.statusText(this, order)
        textViewDetailDate.text = OrderSummary.dateText(order)
        textViewDetailPackage.text = OrderSummary.packageText(this, order)
        textViewDetailPrice.text = DorvetiaUtils.formatPrice(order.getDouble("price"), this)

        // Field 4 of each "###" extra record is its price.
        val extras = order.getList<String>("extras").orEmpty()
        // For example, two extras priced 2.5 and 1.0 give 3.5, shown as "2 extras" with 3.5
        // formatted. A record with fewer than five fields throws here.
        val extrasPrice = extras.sumOf { it.split("###")[4].toDouble() }
        textViewDetailExtras.text = if (extras.isEmpty()) getString(R.string.no_extras) else
            getString(R.string.business_order_extras, extras.size, DorvetiaUtils.formatPrice(extrasPrice, this))

        // A donation counts only with its campaign, as on the customer's order screen.
        val charity = if (order.getParseObject("charityCampaignObj") != null) order.getDouble("charityDonation") else 0.0
        // paymentMethod is used as a string resource name. A non-zero id shows its localized text;
        // otherwise the stored value is shown as is.
        val paymentId = DorvetiaUtils.getResourceId(this, order.getString("paymentMethod").orEmpty(), "string", packageName)
        val payment = if (paymentId != 0) getString(paymentId) else order.getString("paymentMethod").orEmpty()
        // For example, a price of 20 with extras of 3.5 and a donation of 5 tied to a campaign
        // totals 28.5. Without a campaign, the total is 23.5.
        textViewDetailTotal.text = getString(
            R.string.business_order_total,
            DorvetiaUtils.formatPrice(order.getDouble("price") + extrasPrice + charity, this), payment
        )

        textViewDetailCustomer.text = getString(R.string.business_order_customer, OrderSummary.customerText(order))

        val address = order.getParseObject("addressObj")
        // A pointer that was not fetched has no data, so the row is hidden rather than filled with
        // blanks.
        if (address != null && address.isDataAvailable) {
            textViewDetailAddress.visibility = View.VISIBLE
            textViewDetailAddress.text = DorvetiaUtils.formatAddress(address, if (english) "en" else "ar")
        } else {
            textViewDetailAddress.visibility = View.GONE
        }

        val driver = order.getParseUser("driverObj")
        if (driver != null && driver.isDataAvailable) {
            textViewDetailDriver.visibility = View.VISIBLE
            textViewDetailDriver.text = getString(R.string.business_order_driver, driver.getString("fullName").orEmpty())
        } else {
            textViewDetailDriver.visibility = View.GONE
        }

        // Only a confirmed order waits for the company's decision.
        val actions = if (order.getString("status") == "confirmed") View.VISIBLE else View.GONE
        // After a delivery is saved, the status is no longer "confirmed", so the rebind hides all
        // three buttons.
        buttonDeliverOrder.visibility = actions
        buttonRescheduleOrder.visibility = actions
        buttonAssignDriver.visibility = actions
    }

    /**
     * Cancelling the dialog does nothing. Confirming starts the save, whose result comes back in
     * onOrderSaved or showError.
     */
    private fun confirmDelivery() {
        DorvetiaUtils.showConfirmDialog(this, getString(R.string.are_you_sure),
            getString(R.string.business_order_deliver_message), getString(R.string.yes_im_sure),
            getString(R.string.cancel), object : DialogCallback {
                override fun onConfirm() {
                    showProgressDialog()
                    presenter.deliverOrder(order!!)
                }
            })
    }

    // A day from today on, then its hour.
    private fun pickNewDay() {
        // The picker opens on the order's current day, or on today if the order has none.
        val calendar = Calendar.getInstance()
        calendar.time = order?.getDate("dayDate") ?: DorvetiaUtils.getCurrentDate()
        val picker = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val day = Calendar.getInstance()
            // set changes only the date fields, so the current time of day stays on day. dayStart
            // removes it at the save.
            day.set(year, month, dayOfMonth)
            pickNewHour(day)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // minDate is today's start, so no past day can be picked, but any hour of today can.
        picker.datePicker.minDate = TimeSlotStore.dayStart(DorvetiaUtils.getCurrentDate()).time
        picker.show()
    }

    private fun pickNewHour(day: Calendar) {
        // The list has 24 items, and each item's index is its hour, 0 to 23.
        val hours = Array(24) { DorvetiaUtils.getTimeSlotText(it, AppConfig.getLanguage()) }
        AlertDialog.Builder(this)
            .setTitle(R.string.business_order_pick_hour)
            .setItems(hours) { _, hour ->
                showProgressDialog()
                // hour is the tapped item's index.
                presenter.rescheduleOrder(order!!, TimeSlotStore.dayStart(day.time), hour)
            }
            .show()
    }

    /**
     * A pending action runs only on the first load, because it is cleared right after. It is
     * dropped without notice if the order is no longer confirmed.
     */
    override fun onOrderLoaded(order: ParseObject) {
        dismissProgressDialog()
        this.order = order
        bindOrder(order)
        when (pendingAction) {
            "DELIVER" -> if (order.getString("status") == "confirmed") confirmDelivery()
            "RESCHEDULE" -> if (order.getString("status") == "confirmed") pickNewDay()
        }
        pendingAction = null
    }

    /**
     * The result is set, but the screen stays open. A later save overwrites the result with the
     * newer order.
     */
    override fun onOrderSaved(order: ParseObject) {
        dismissProgressDialog()
        bindOrder(order)
        val data = Intent()
        data.putExtra("ORDER", order)
        // The POSITION the screen was started with is sent back unchanged, so the caller can
        // replace that row. It is 0 if the extra was missing.
        data.putExtra("POSITION", intent.getIntExtra("POSITION", 0))
        setResult(Activity.RESULT_OK, data)
    }

    // The drivers screen closes once the order has its driver: the order is shown again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The order is fetched again whatever the result code, so backing out of the drivers
        // screen also refreshes it.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ASSIGN_DRIVER) {
            showProgressDialog()
            presenter.refreshOrder(order!!)
        }
    }

    /**
     * Any failed fetch or save ends here. The screen keeps the last order it bound.
     */
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts as the back button.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Request code for the drivers screen, checked in onActivityResult.
         */
        private const val REQUEST_ASSIGN_DRIVER = 112
    }
}
