package com.dorvetia.dorvetia2.fragments.store.list

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.myorders.OrderListAdapter
import com.parse.ParseObject

/**
 * One row per placed store order, in the order list's row: its number of items, total (on the
 * company's line), day placed and status. A tap opens the order.
 */
class StoreOrdersAdapter(
    orders: ArrayList<ParseObject>,
    listener: OrderSelectionListener
) : OrderListAdapter(orders, listener) {

    override fun bindDetails(holder: ViewHolder, order: ParseObject) {
        val context = holder.itemView.context
        holder.textViewTitle.text = String.format(context.getString(R.string.store_order_title), order.getList<String>("items").orEmpty().size)
        holder.textViewCompany.text = DorvetiaUtils.formatPrice(order.getDouble("price") + order.getDouble("deliveryCharge"), context)
        holder.textViewDate.text = order.getDate("placedAt")?.let { DorvetiaUtils.displayDateFormat().format(it) }.orEmpty()
    }
}
