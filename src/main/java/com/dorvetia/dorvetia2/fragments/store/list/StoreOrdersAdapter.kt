package com.dorvetia.dorvetia2.fragments.store.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per placed store order: its number of items, total, day placed and status. A tap opens
 * the order.
 */
class StoreOrdersAdapter(
    private val orders: ArrayList<ParseObject>,
    private val listener: OrderSelectionListener
) : RecyclerView.Adapter<StoreOrdersAdapter.ViewHolder>() {

    interface OrderSelectionListener {
        fun onOrderSelected(position: Int, order: ParseObject)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListTitle)
        val textViewTotal: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListCompany)
        val textViewDate: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListDate)
        val textViewStatus: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_order_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = orders.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val order = orders[position]
        holder.textViewTitle.text = String.format(context.getString(R.string.store_order_title), order.getList<String>("items").orEmpty().size)
        holder.textViewTotal.text = DorvetiaUtils.formatPrice(order.getDouble("price") + order.getDouble("deliveryCharge"), context)
        holder.textViewDate.text = order.getDate("placedAt")?.let { DorvetiaUtils.displayDateFormat().format(it) }.orEmpty()
        holder.textViewStatus.text = when (order.getString("status")) {
            "confirmed" -> context.getString(R.string.confirmed)
            "delivered" -> context.getString(R.string.delivered)
            "canceled" -> context.getString(R.string.cancelled)
            else -> order.getString("status").orEmpty()
        }
        holder.itemView.setOnClickListener {
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onOrderSelected(adapterPosition, orders[adapterPosition])
            }
        }
    }
}
