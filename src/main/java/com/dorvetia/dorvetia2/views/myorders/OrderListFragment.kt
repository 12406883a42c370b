/*
 * Loads one list of Order objects through OrderListPresenter once its view exists and shows them
 * in a RecyclerView. The fragment owns one ArrayList that the adapter reads by reference, so the
 * presenter's results and the order screen's result change that list in place and then notify the
 * adapter. Mode and status live only in the arguments and are read on each use. Views are released
 * in onDestroyView, and every callback reaches them through nullable fields, so a late result only
 * updates the list.
 */
package com.dorvetia.dorvetia2.views.myorders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.views.orderdetail.DriverOrderDetailActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.parse.ParseObject

/**
 * A list of the user's orders. Without arguments it lists all of a customer's orders; the driver
 * dashboard's tabs list a driver's orders of one status each. A customer's order opens the order
 * screen, which hands the order back, changed or not, to replace its row; a driver's opens the
 * driver's order screen.
 */
class OrderListFragment : Fragment(), OrderListView, OrderListAdapter.OrderSelectionListener {

    companion object {
        /**
         * Only MODE_DRIVER is tested, here and in OrderListPresenter; any other mode string lists
         * the customer's own orders.
         */
        const val MODE_CUSTOMER = "customer"
        const val MODE_DRIVER = "driver"

        private const val ARG_MODE = "MODE"
        private const val ARG_STATUS = "STATUS"
        /**
         * Matched in onActivityResult, so only the customer's order screen can replace a row.
         */
        private const val ORDER_DETAIL_REQUEST = 1

        // status null lists every status.
        fun newInstance(mode: String, status: String?): OrderListFragment {
            val fragment = OrderListFragment()
            val arguments = Bundle()
            arguments.putString(ARG_MODE, mode)
            arguments.putString(ARG_STATUS, status)
            fragment.arguments = arguments
            return fragment
        }
    }

    private val presenter = OrderListPresenter(this)
    /**
     * The same instance is handed to the adapter in onViewCreated and is never reassigned, so
     * updates clear and refill it instead of replacing it.
     */
    private val orders = ArrayList<ParseObject>()

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var textViewEmpty: DorvetiaTextView? = null

    private val mode: String get() = arguments?.getString(ARG_MODE) ?: MODE_CUSTOMER
    private val status: String? get() = arguments?.getString(ARG_STATUS)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerViewOrderList)
        progressBar = view.findViewById(R.id.progressBarOrderList)
        textViewEmpty = view.findViewById(R.id.textViewOrderListEmpty)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = OrderListAdapter(orders, this)

        progressBar?.visibility = View.VISIBLE
        // Runs for each new view, so a view that is created again loads the orders again.
        presenter.loadOrders(mode, status)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        progressBar = null
        textViewEmpty = null
    }

    override fun onOrdersLoaded(orders: List<ParseObject>) {
        this.orders.clear()
        this.orders.addAll(orders)
        progressBar?.visibility = View.GONE
        // Checks the loaded list, not the field; after an error the empty text keeps whatever
        // visibility it had.
        textViewEmpty?.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        progressBar?.visibility = View.GONE
        // A detached fragment has no context, so the toast is skipped, but the spinner is already
        // hidden.
        val context = context ?: return
        DorvetiaUtils.showToast(msg, context)
    }

    override fun onOrderSelected(position: Int, order: ParseObject) {
        if (mode == MODE_DRIVER) {
            // Started without a result, so changes on the driver's screen do not reach this row
            // until the list loads again.
            startActivity(Intent(requireContext(), DriverOrderDetailActivity::class.java).putExtra("ORDER", order))
            return
        }
        val intent = Intent(requireContext(), OrderDetailActivity::class.java)
        intent.putExtra("DATA", order)
        // The order screen is expected to return this position along with the order under ORDER;
        // onActivityResult uses the position to find the row.
        intent.putExtra("POSITION", position)
        startActivityForResult(intent, ORDER_DETAIL_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ORDER_DETAIL_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val position = data.getIntExtra("POSITION", -1)
            val order = data.getParcelableExtra<ParseObject>("ORDER") ?: return
            // Rejects the -1 default and any position past the end, e.g. position 3 when a reload
            // left 2 orders.
            if (position in orders.indices) {
                orders[position] = order
                recyclerView?.adapter?.notifyItemChanged(position)
            }
        }
    }
}
