/*
 * onCreate parses the two dates, sets the title and passes the range to the presenter. The result
 * arrives in showOrders, which refills the list the adapter was given. A tapped order opens the
 * detail screen with its row index. A saved change comes back as ORDER and is written at that
 * index.
 */
package com.dorvetia.dorvetia2.business.views.orders

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_orders.*

/**
 * The company's orders from START_DATE to END_DATE (both in DorvetiaUtils.serverDateFormat()'s form,
 * e.g. "2020-09-01"). An order opens in the order detail screen; what it returns replaces the row.
 */
class BusinessOrdersActivity : BaseActivity(), BusinessOrdersView {

    private val presenter = BusinessOrdersPresenter(this)
    // The adapter holds this same list instance, so it is cleared and refilled but never
    // reassigned.
    private val orders = ArrayList<ParseObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_orders)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // START_DATE and END_DATE are both required: a missing or unparsable value throws here.
        val start = DorvetiaUtils.serverDateFormat().parse(intent.getStringExtra("START_DATE")!!)!!
        val end = DorvetiaUtils.serverDateFormat().parse(intent.getStringExtra("END_DATE")!!)!!
        // One day shows once; a range shows its first and last day.
        textViewOrdersTitle.text = if (start == end) {
            DorvetiaUtils.displayDateFormat().format(start)
        } else {
            DorvetiaUtils.displayDateFormat().format(start) + " - " + DorvetiaUtils.displayDateFormat().format(end)
        }

        recyclerViewOrders.layoutManager = LinearLayoutManager(this)
        // The adapter supplies the row's position at tap time, and it is sent as POSITION.
        recyclerViewOrders.adapter = BusinessOrdersAdapter(orders) { order, position ->
            val intent = Intent(this, BusinessOrderDetailActivity::class.java)
            intent.putExtra("ORDER", order)
            intent.putExtra("POSITION", position)
            startActivityForResult(intent, REQUEST_ORDER_DETAIL)
        }

        showProgressDialog()
        presenter.loadOrders(start, end)
    }

    // The received orders are copied into the shared list. An empty result shows the no-orders
    // text.
    override fun showOrders(orders: List<ParseObject>) {
        dismissProgressDialog()
        this.orders.clear()
        this.orders.addAll(orders)
        recyclerViewOrders.adapter?.notifyDataSetChanged()
        textViewNoOrders.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The detail screen sets RESULT_OK only after a save, so an order that was only viewed
        // leaves its row unchanged.
        if (requestCode == REQUEST_ORDER_DETAIL && resultCode == RESULT_OK && data != null) {
            val position = data.getIntExtra("POSITION", -1)
            // A POSITION of -1, or one outside the current list, is ignored.
            if (position in orders.indices) {
                orders[position] = data.getParcelableExtra("ORDER")!!
                recyclerViewOrders.adapter?.notifyItemChanged(position)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        // The same code as the action-needed screen uses for the order detail screen.
        private const val REQUEST_ORDER_DETAIL = 111
    }
}
