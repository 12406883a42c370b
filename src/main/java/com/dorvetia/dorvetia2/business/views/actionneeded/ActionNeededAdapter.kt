/*
 * Shows a list of Parse orders in the business order row, turns on that row's action strip and
 * passes each tap to an OrderActionListener with the row's current adapter position. The adapter
 * reads straight from the list it was given and keeps no copy of its own, so the caller changes
 * that list and then notifies the adapter.
 */
package com.dorvetia.dorvetia2.business.views.actionneeded

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.orders.OrderSummary
import com.parse.ParseObject

/**
 * Orders whose service time has passed while still confirmed. A row opens the order; its buttons
 * deliver, reschedule or cancel it.
 */
class ActionNeededAdapter(
    private val orders: ArrayList<ParseObject>,
    private val listener: OrderActionListener
) : RecyclerView.Adapter<ActionNeededAdapter.OrderViewHolder>() {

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
            // The strip's visibility is set on every bind, so any recycled row always shows the
            // deliver, reschedule and cancel buttons.
            itemView.findViewById<View>(R.id.layoutOrderActions).visibility = View.VISIBLE
            // adapterPosition is read when the tap happens, not at bind time, so a row that moved
            // after binding reports where it is now; RecyclerView gives -1 (NO_POSITION) while the
            // row is being removed.
            itemView.setOnClickListener { listener.openOrderDetail(order, adapterPosition) }
            itemView.findViewById<Button>(R.id.buttonDeliver).setOnClickListener {
                listener.openOrderDetailForDelivery(order, adapterPosition)
            }
            itemView.findViewById<Button>(R.id.buttonReschedule).setOnClickListener {
                listener.openOrderDetailForReschedule(order, adapterPosition)
            }
            itemView.findViewById<Button>(R.id.buttonCancelOrder).setOnClickListener {
                listener.showCancelReasonDialog(order, adapterPosition)
            }
        }
    }
}
