/*
 * StoreListPresenter loads the store tab's two lists in the background and returns them through
 * the StoreListView callbacks. The fragment owns the two ArrayLists, and each adapter holds the
 * same instance. The show methods therefore refill a list in place and notify its adapter instead
 * of swapping adapters. View references live only between onViewCreated and onDestroyView, and
 * every use goes through ?.. A callback that arrives after the view is gone changes the lists but
 * touches no view. An order row opens for a result, and the returned order replaces that row.
 */
package com.dorvetia.dorvetia2.fragments.store.list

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
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.myorders.OrderListAdapter
import com.dorvetia.dorvetia2.views.store.details.StoreDetailActivity
import com.dorvetia.dorvetia2.views.store.orderdetail.StoreOrderDetailActivity
import com.parse.ParseObject

/**
 * The store tab: the user's store orders above the items on sale. An item opens the item screen;
 * an order opens the order screen, which hands the order back to replace its row.
 */
class StoreFragment : Fragment(), StoreListView, StoreItemsAdapter.ItemSelectionListener,
    OrderListAdapter.OrderSelectionListener {

    companion object {
        /**
         * Lets onActivityResult tell the order screen's result apart from any other.
         */
        private const val ORDER_DETAIL_REQUEST = 1

        fun newInstance(): StoreFragment = StoreFragment()
    }

    /**
     * The presenter keeps this fragment as its view for the fragment's whole life.
     */
    private val presenter = StoreListPresenter(this)
    /**
     * Never reassigned, because StoreItemsAdapter keeps this exact list.
     */
    private val items = ArrayList<ParseObject>()
    /**
     * Never reassigned, because StoreOrdersAdapter keeps this exact list.
     */
    private val orders = ArrayList<ParseObject>()

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var textViewEmpty: DorvetiaTextView? = null
    private var recyclerViewOrders: RecyclerView? = null
    private var textViewOrders: DorvetiaTextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerViewStoreList)
        progressBar = view.findViewById(R.id.progressBarStoreList)
        textViewEmpty = view.findViewById(R.id.textViewStoreListEmpty)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = StoreItemsAdapter(items, this)
        recyclerViewOrders = view.findViewById(R.id.recyclerViewStoreOrders)
        textViewOrders = view.findViewById(R.id.textViewStoreOrders)
        recyclerViewOrders?.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewOrders?.adapter = StoreOrdersAdapter(orders, this)
        // Starts the first load once the views and adapters exist.
        refresh()
    }

    /**
     * Drops the views so a late presenter callback finds null and skips the UI update.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        progressBar = null
        textViewEmpty = null
        recyclerViewOrders = null
        textViewOrders = null
    }

    // Loads the items again. Before the view exists the first load is left to onViewCreated.
    fun refresh() {
        if (view == null) return
        // Only showItems or showError hides the progress bar. Orders load without touching it:
        // with no signed-in user or on an order error, loadOrders gives no callback at all.
        progressBar?.visibility = View.VISIBLE
        presenter.loadItems()
        presenter.loadOrders()
    }

    override fun showItems(items: List<ParseObject>) {
        this.items.clear()
        this.items.addAll(items)
        progressBar?.visibility = View.GONE
        // Tests the incoming list, which is now also the contents of this.items.
        textViewEmpty?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        progressBar?.visibility = View.GONE
        // Once the fragment is detached there is no context, so the toast is skipped.
        val context = context ?: return
        DorvetiaUtils.showToast(msg, context)
    }

    override fun showOrders(orders: List<ParseObject>) {
        this.orders.clear()
        this.orders.addAll(orders)
        // The orders heading shows only when the user has at least one placed order.
        textViewOrders?.visibility = if (orders.isEmpty()) View.GONE else View.VISIBLE
        recyclerViewOrders?.adapter?.notifyDataSetChanged()
    }

    override fun onItemSelected(item: ParseObject) {
        startActivity(Intent(requireContext(), StoreDetailActivity::class.java).putExtra("DATA", item))
    }

    override fun onOrderSelected(position: Int, order: ParseObject) {
        val intent = Intent(requireContext(), StoreOrderDetailActivity::class.java)
        intent.putExtra("ORDER", order)
        // The row's position goes with the order so the result can name the row to replace.
        intent.putExtra("POS", position)
        startActivityForResult(intent, ORDER_DETAIL_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ORDER_DETAIL_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // A missing POS gives -1, which the indices check below rejects. A stale position is
            // rejected the same way: with 3 orders, a returned POS of 5 is out of range and
            // changes nothing.
            val position = data.getIntExtra("POS", -1)
            val order = data.getParcelableExtra<ParseObject>("ORDER") ?: return
            if (position in orders.indices) {
                // Replaces the row in place, and only that row is redrawn.
                orders[position] = order
                recyclerViewOrders?.adapter?.notifyItemChanged(position)
            }
        }
    }
}
