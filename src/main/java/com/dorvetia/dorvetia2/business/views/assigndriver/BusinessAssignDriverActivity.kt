/*
 * Lets a business user manage drivers and pick one for the order passed in the "ORDER" extra.
 * Every user action is forwarded to AssignDriverPresenter. The presenter answers through the
 * DriverAssignView callbacks (showDrivers, onDriverInvited, showError, onAssignmentFinished), and
 * each of these dismisses the progress dialog shown before the request. Taps in the drivers list
 * come back through DriverItemListener: assignDriver sends the order and driver to the presenter,
 * and confirmRemoveDriver asks for confirmation first. The driver list is one ArrayList shared
 * with DriversAdapter, which is refilled in place on every load.
 */
package com.dorvetia.dorvetia2.business.views.assigndriver

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_business_assign_driver.*

class BusinessAssignDriverActivity : BaseActivity(), DriverAssignView, DriverItemListener {
    // Built with this activity as its view, so results come back through the overridden callbacks
    // below.
    val presenter = AssignDriverPresenter(this)

    // This same instance is handed to DriversAdapter, so it must be changed in place and never
    // reassigned.
    private val drivers = ArrayList<ParseUser>()
    // Set from the "ORDER" extra in onCreate and read by assignDriver.
    private var order: ParseObject? = null

    private fun showAddDriverDialog() {
        val builder = AlertDialog.Builder(this)
        val input = DorvetiaEditText(this)
        input.hint = getString(R.string.email)
        input.maxLines = 1
        input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        val container = FrameLayout(this)
        // These padding values are raw pixels.
        container.setPaddingRelative(45, 15, 45, 0)
        builder.setTitle(getString(R.string.new_driver))
        container.addView(input)
        builder.setView(container)

        builder.setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
            val email = input.text.toString()

            // An address that fails the check sends no request, and the dialog still closes.
            if (DorvetiaUtils.isValidEmail(email)) {
                showProgressDialog()
                presenter.inviteDriver(email)
            }
        })
        // The shared DismissClickListener object only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), DismissClickListener)
        builder.show()
    }

    private fun setupDriversList() {
        recyclerViewDrivers.layoutManager = LinearLayoutManager(this)
        recyclerViewDrivers.adapter = DriversAdapter(drivers, this)

        // Pull-to-refresh reloads the list, and the spinner is stopped again by showDrivers or
        // showError.
        swipeRefreshLayout.setOnRefreshListener {
            presenter.loadDrivers()
        }
    }

    // Ends both the progress dialog and the refresh spinner, since this answers either the first
    // load or a refresh.
    override fun showDrivers(drivers: List<ParseUser>) {
        dismissProgressDialog()
        swipeRefreshLayout.isRefreshing = false

        this.drivers.clear()
        this.drivers.addAll(drivers)

        recyclerViewDrivers.adapter?.notifyDataSetChanged()
    }

    override fun onDriverInvited() {
        dismissProgressDialog()
        DorvetiaUtils.showToast(getString(R.string.the_driver_has_been_invited), this)
    }

    // Either indicator may be active when a request fails, so both are cleared before the message
    // is shown.
    override fun showError(msg: String) {
        dismissProgressDialog()
        swipeRefreshLayout.isRefreshing = false
        DorvetiaUtils.showToast(msg, this)
    }

    override fun assignDriver(driver: ParseUser) {
        showProgressDialog()
        // The progress dialog stays up until onAssignmentFinished or showError.
        presenter.assignDriverToOrder(order!!, driver)
    }

    override fun confirmRemoveDriver(driver: ParseUser) {
        DorvetiaUtils.showConfirmDialog(this,
            getString(R.string.are_you_sure), "", getString(R.string.yes_im_sure), getString(R.string.cancel), object : DialogCallback {
            override fun onConfirm() {
                super.onConfirm()
                showProgressDialog()
                // Only a confirmed removal reaches the presenter, and canceling does nothing
                // beyond the default.
                presenter.removeDriver(driver)
            }

            override fun onCancel() {
                super.onCancel()
            }
        })
    }

    override fun onAssignmentFinished() {
        dismissProgressDialog()
        // After a successful assignment the screen closes through the normal back path.
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_assign_driver)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        order = intent.getParcelableExtra("ORDER")
        // The progress dialog covers the first load and is dismissed by showDrivers or showError.
        showProgressDialog()

        presenter.loadDrivers()

        setupDriversList()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_assign_driver, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            android.R.id.home -> onBackPressed()

            R.id.action_add_driver -> showAddDriverDialog()
        }

        // The superclass is always called, whichever item was handled.
        return super.onOptionsItemSelected(item)
    }

    // A stateless singleton, so one instance serves every dialog's cancel button.
    private object DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }
}
