/*
 * Lists the user's saved addresses and, when opened from an order flow, lets the user pick one and
 * returns it to the caller. AddressPresenter loads and updates the addresses and reports back
 * through the SavedAddressesView methods, each of which dismisses the progress dialog shown before
 * the request. loadAddresses runs in onResume, so the list refreshes after the user returns from
 * SelectAreaActivity, which the add action opens. isSelectionMode is fixed in onCreate, before the
 * first load, because it is passed into each new SavedAddressAdapter.
 */
package com.dorvetia.dorvetia2.views.address.savedaddresses

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.selectarea.SelectAreaActivity

class SavedAddressActivity : BaseActivity(), SavedAddressesView, AddressActionListener {


    /**
     * True only when the FROM extra is "FREE_WASH" or "BUSINESS_ORDER". It is handed to every
     * adapter built in showAddresses.
     */
    private var isSelectionMode = false
    private val presenter = AddressPresenter(this)

    private fun initRecyclerView() {
        // The dialog stays up until the presenter answers through showAddresses, showError or
        // hideProgress.
        showProgressDialog()
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewAddress).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
    }

    private fun showAddressTypePicker() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.selecte_address_type))
        val adapter = android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        adapter.add(getString(R.string.house))
        adapter.add(getString(R.string.apartment))
        adapter.add(getString(R.string.work))

        builder.setAdapter(adapter) { dialog, which ->
            dialog.dismiss()
            // which is the tapped row index, so these branches must follow the order in which the
            // labels were added: 0 house, 1 apartment, 2 work (officeType). Any other value falls
            // back to house.
            val addressType = when (which) {
                1 -> AppConfig.apartmentType()
                2 -> AppConfig.officeType()
                else -> AppConfig.houseType()
            }

            val intent = Intent(this, SelectAreaActivity::class.java)
            intent.putExtra("TYPE", addressType)
            intent.putExtra("FROM", "ADDRESS")
            startActivity(intent)
        }
        builder.show()
    }

    override fun hideProgress() {
        dismissProgressDialog()
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onAddressSelected(address: com.parse.ParseObject) {
        val returnIntent = Intent()
        // The chosen Parse object goes back to the caller under the "ADDRESS" key with RESULT_OK,
        // and the screen closes.
        returnIntent.putExtra("ADDRESS", address)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun showAddresses(addresses: ArrayList<com.parse.ParseObject>) {
        dismissProgressDialog()
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewAddress).adapter = SavedAddressAdapter(addresses, isSelectionMode, this)
    }


    override fun onAddressUpdated(address: com.parse.ParseObject) {
        // The dialog is shown before the update so that the presenter's later callback can dismiss
        // it.
        showProgressDialog()
        presenter.updateAddress(address)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_address)
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = ""

        if (intent.hasExtra("FROM")) {
            val from = intent.getStringExtra("FROM")
            if (from == "FREE_WASH" || from == "BUSINESS_ORDER") {
                isSelectionMode = true
            }
        }
        initRecyclerView()
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_address, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item?.itemId == R.id.action_add_address) {
            // A user with no stored phone is sent to change their mobile number instead of getting
            // the address type picker.
            if (com.parse.ParseUser.getCurrentUser().getString("phone") == null) {
                val intent = Intent(this, com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity::class.java)
                startActivity(intent)
            } else {
                showAddressTypePicker()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        presenter.loadAddresses()
    }

}
