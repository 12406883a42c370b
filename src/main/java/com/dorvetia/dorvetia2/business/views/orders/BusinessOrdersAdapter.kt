/*
 * Shows the list it was given by reference, so its rows are whatever the caller put in that list.
 * Each row's content comes from OrderSummary.bind.
 */
package com.dorvetia.dorvetia2.business.views.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.parse.ParseObject

// The orders of a date range; a row opens the order.
class BusinessOrdersAdapter(
    private val orders: ArrayList<ParseObject>,
    private val onOrderClicked: (order: ParseObject, position: Int) -> Unit
) : RecyclerView.Adapter<BusinessOrdersAdapter.OrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        return OrderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_order, parent, false)
        )
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(orders[position])
    }

    override fun getItemCount(): Int = orders.size

    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(order: ParseObject) {
            OrderSummary.bind(itemView, order)
            // The bound order is passed with adapterPosition, read at tap time, so the caller gets
            // the row's current index.
            itemView.setOnClickListener { onOrderClicked(order, adapterPosition) }
        }
    }
}
