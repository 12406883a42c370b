/*
 * Splits each record on ### at bind time and reads its fields by index, so a record needs at least
 * five parts.
 */
package com.dorvetia.dorvetia2.views.myorders.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView

/**
 * The extras of an order, one row each. Every extra is a record
 * objectId###titleEn###titleAr###quantity###price###commission, price being the line total.
 */
class ExtrasAdapter(private val extras: List<String>) : RecyclerView.Adapter<ExtrasAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraName)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraItemPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_order_extra, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = extras.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val parts = extras[position].split("###")
        // Only the language code "en" takes the English title at index 1; any other language takes
        // index 2.
        val name = if (AppConfig.getLanguage() == "en") parts[1] else parts[2]
        // The quantity stays a string; only its digits are localized.
        holder.textViewName.text = name + " x" + DorvetiaUtils.localizeDigits(parts[3])
        // The price field is shown as is, not multiplied by the quantity: quantity 2 with price
        // 3.5 shows 3.5, formatted by DorvetiaUtils.
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(parts[4].toDouble(), holder.itemView.context)
    }
}
