/*
 * Binds order items by position to rows, taking the title from the store item at the same position
 * and the price, discount and quantity from the order item. storeItems must be at least as long as
 * orderItems and in the same order. The opinion box and button show only while the order status is
 * "delivered" and the item has no opinion yet; the typed text goes to the listener.
 */
package com.dorvetia.dorvetia2.views.store.orderdetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per ordered item: title, quantity and line total. storeItems[i] is the store item of
 * orderItems[i]. Once the order is delivered, an item without an opinion can be given one.
 */
class OrderItemsAdapter(
    private val order: ParseObject,
    private val storeItems: MutableList<ParseObject>,
    private val orderItems: List<ParseObject>,
    private val listener: OrderActionListener
) : RecyclerView.Adapter<OrderItemsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderItemTitle)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderItemPrice)
        val textViewOpinion: DorvetiaTextView = itemView.findViewById(R.id.textViewOrderItemOpinion)
        val editTextOpinion: DorvetiaEditText = itemView.findViewById(R.id.editTextOrderItemOpinion)
        val buttonOpinion: DorvetiaButton = itemView.findViewById(R.id.buttonOrderItemOpinion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_store_order_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = orderItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = orderItems[position]
        val quantity = item.getInt("quantity")
        // English title when the language is "en", Arabic otherwise; the order item's position is
        // also the index into storeItems.
        val title = storeItems[position].getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        holder.textViewTitle.text = "$quantity x $title"
        // Same line total as the cart: price 8, discount 0.25 and quantity 2 give 12.
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(item.getDouble("price") * (1.0 - item.getDouble("discount")) * quantity, holder.itemView.context)

        val opinion = item.getString("opinion")
        // Once an opinion exists, the input hides and the saved text shows instead, so it cannot
        // be given twice from this row.
        val canGiveOpinion = order.getString("status") == "delivered" && opinion.isNullOrEmpty()
        holder.textViewOpinion.text = opinion.orEmpty()
        holder.textViewOpinion.visibility = if (opinion.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.editTextOpinion.visibility = if (canGiveOpinion) View.VISIBLE else View.GONE
        holder.buttonOpinion.visibility = if (canGiveOpinion) View.VISIBLE else View.GONE
        holder.buttonOpinion.setOnClickListener {
            // The text is trimmed, and blank or whitespace-only input sends nothing.
            val text = holder.editTextOpinion.text.toString().trim()
            if (text.isNotEmpty()) listener.sendOpinion(text, item)
        }
    }
}
