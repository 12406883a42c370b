/*
 * Lets the user pick a service for the vehicle type in the launching intent, then creates an order
 * for a customer phone number. onCreate shows a progress dialog and asks the presenter to load
 * services. showServices fills the list, showPhoneDialog collects the phone, and the presenter's
 * createOrder result arrives in onOrderCreated, which returns the order to the caller. Each
 * presenter callback here dismisses the progress dialog shown before the call.
 */
package com.dorvetia.dorvetia2.business.views.addorder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

class AddOrderServiceActivity : BaseActivity(), ServiceListView, AddOrderServiceView {

    private val presenter: AddOrderPresenter = AddOrderPresenter(this)

    /**
     * Resolved lazily on first use, so it must not be touched before setContentView in onCreate.
     */
    private val rcvService by lazy { getCachedView(R.id.recyclerViewCategory) as RecyclerView }
    private val txvSkip by lazy { getCachedView(R.id.txvSkip) as DorvetiaTextView }

    private fun setupViews(){
        rcvService.layoutManager = LinearLayoutManager(this)

        // Skip only goes back; unlike onOrderCreated, it sets no result.
        txvSkip.setOnClickListener({ onBackPressed()})
    }

    override fun showPhoneDialog(service: ParseObject) {
        val alert =  AlertDialog.Builder(this)

        val edittext = DorvetiaEditText(this)
        edittext.hint = "99XXXXXX"
        edittext.setMaxLines(1)

        val container: FrameLayout = FrameLayout(this)
        // Values are pixels, indenting the field inside the dialog.
        container.setPaddingRelative(45,15,45,0)

        alert.setTitle(getString(R.string.customer_phone_number))

        container.addView(edittext )
        alert.setView(container)

        alert.setPositiveButton(getString(R.string.create_order), { dialog, whichButton ->
            val phone: String = edittext.text.toString()
            // An empty entry does nothing, so no order is created and no progress dialog is left
            // open.
            if (phone.isNotEmpty()){
                dialog.dismiss()
                showProgressDialog()
                // The time defaults to 0 when the extra is absent; only the slot's day date is
                // passed on.
                val vehicleType = intent.getStringExtra("VEHICLE_TYPE")
                val time = intent.getIntExtra("TIME", 0)
                val timeSlot = intent.getSerializableExtra("TIMESLOT") as TimeSlotsFirebase
                getPresenter().createOrder(vehicleType, service, phone, time, timeSlot.getDayDate())

            }
        });

        alert.setNegativeButton(getString(R.string.cancel),  { dialog, whichButton ->
            dialog.dismiss()
        });

        alert.show();
    }

    fun getPresenter(): AddOrderPresenter{
        return presenter
    }

    /**
     * Serves as the presenter's error path, so it also ends the progress dialog from loading or
     * ordering.
     */
    override fun showMessage(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    override fun showServices(serviceList: List<ParseObject>) {

        dismissProgressDialog()

        rcvService.adapter = ServiceAdapter(serviceList, intent.getStringExtra("VEHICLE_TYPE"), this)

    }



    /**
     * Hands the order back to the calling activity as the ORDER extra with RESULT_OK, then closes.
     */
    override fun onOrderCreated(order: ParseObject) {
        dismissProgressDialog()
        val data = Intent()
        data.putExtra("ORDER", order)
        setResult(RESULT_OK, data)
        finish()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_orderservice)

        setSupportActionBar(getCachedView(R.id.toolbar) as Toolbar)
        title = ""
        setupViews()

        showProgressDialog()


        presenter.loadServices(intent.getStringExtra("VEHICLE_TYPE"))

    }
    private var viewsById: HashMap<Int, View?>? = null

    // Looks a view up once by id and caches the result
    fun getCachedView(viewId: Int): View? {
        if (viewsById == null) {
            viewsById = HashMap()
        }

        var view: View? = viewsById!!.get(viewId)
        // A null entry, stored when findViewById finds nothing, is searched for again on the next
        // call.
        if (view == null) {
            view = findViewById(viewId)
            viewsById!!.put(viewId, view)
        }

        return view

    }

}
