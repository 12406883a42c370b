/*
 * Lists the user's orders as rows. The title is taken from the first entry of the order's items
 * list, split on ###. The company name and the day and time come from the order, and the status
 * text comes from OrderSummary. Subclasses can replace the title, company and date lines through
 * bindDetails, while the status and the tap stay here. A tap reports the row's current position
 * together with its order.
 */
package com.dorvetia.dorvetia2.views.myorders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.orders.OrderSummary
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per order: the wash and the company, the day and time, and the status.
 */
open class OrderListAdapter(
    private val orders: ArrayList<ParseObject>,
    private val listener: OrderSelectionListener
) : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    /**
     * Receives both the adapter position at tap time and the order at that index in the list.
     */
    interface OrderSelectionListener {
        fun onOrderSelected(position: Int, order: ParseObject)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListTitle)
        val textViewCompany: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListCompany)
        val textViewDate: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListDate)
        val textViewStatus: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderListStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_order_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = orders.size

    /** The title, company and date lines of the row. */
    protected open fun bindDetails(holder: ViewHolder, order: ParseObject) {
        // Any language other than "en" is treated as Arabic.
        val english = AppConfig.getLanguage() == "en"

        // items[0]: type###maximumGift###titleEn###detailsEn###titleAr###detailsAr
        val parts = order.getList<String>("items")?.firstOrNull()?.split("###").orEmpty()
        // Arabic uses part 4 only when the record has more than four parts, otherwise the English
        // part 2. For example, type###0.0###Gold###x gives Gold in both languages, and an order
        // without items shows an empty title.
        holder.textViewTitle.text = if (!english && parts.size > 4) parts[4] else parts.getOrElse(2) { "" }
        // The row shows no name when the order has no companyObj.
        holder.textViewCompany.text = order.getParseObject("companyObj")?.getString(if (english) "name" else "nameAr")
        // An order without dayDate shows only the time.
        val day = order.getDate("dayDate")?.let { DorvetiaUtils.displayDateFormat().format(it) }.orEmpty()
        holder.textViewDate.text = day + " " + DorvetiaUtils.formatTime(order.getInt("serviceTime"), order.getInt("serviceTimeMin"))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val order = orders[position]
        // Runs first, so a subclass's override fills the same views before the status is set.
        bindDetails(holder, order)
        holder.textViewStatus.text = OrderSummary.statusText(context, order)

        holder.itemView.setOnClickListener {
            // The position is read when tapped and is NO_POSITION for a row being removed, so that
            // tap is ignored.
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onOrderSelected(adapterPosition, orders[adapterPosition])
            }
        }
    }
}
