/*
 * Shows a wash's extras as rows and lets the user set how many of each they want. Each row reads
 * its title and price from the CartItem's parseObject, choosing the fields by the app language and
 * the current vehicle type. The minus and plus taps change the quantity on the shared CartItem in
 * the extras list. They then redraw only that row's number and ask the listener to recount, so the
 * total is built from the same list objects.
 */
package com.dorvetia.dorvetia2.views.dashboard.washdetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.model.CartItem
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView

/**
 * The extras of a wash, one row each with its title, its price for the selected vehicle type and
 * a quantity from 0 up to the extra's maxQuantity. The quantity is changed on the CartItem itself,
 * then the listener recounts the total.
 */
class ExtrasAdapter(
    private val extras: ArrayList<CartItem>,
    private val listener: ExtrasAdapterListener
) : RecyclerView.Adapter<ExtrasAdapter.ViewHolder>() {

    /**
     * Called after every real change of a quantity, so the screen can sum the extras list again.
     */
    interface ExtrasAdapterListener {
        fun updateTotalPrice()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraTitle)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraPrice)
        val textViewMinus: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraMinus)
        val textViewQuantity: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraQuantity)
        val textViewPlus: DorvetiaTextView = itemView.findViewById(R.id.textViewExtraPlus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_wash_extra, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = extras.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = extras[position]
        val extra = item.parseObject
        // Any language other than "en" falls back to the Arabic title.
        holder.textViewTitle.text = extra.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        // The price field is picked per vehicle type, with the first letter upper-cased: a type of
        // suv reads priceSuv, and a null type reads plain price.
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(
                extra.getDouble("price" + AppConfig.getVehicleType().orEmpty().capitalize()), context)
        holder.textViewQuantity.text = DorvetiaUtils.localizeDigits(item.quantity.toString())

        holder.textViewMinus.setOnClickListener {
            // The quantity never goes below 0, and a tap at 0 neither redraws nor recounts.
            if (item.quantity > 0) {
                // Only the text view is updated, not the whole row, and the change lives on the
                // CartItem, so a later rebind shows the same number.
                item.quantity--
                holder.textViewQuantity.text = DorvetiaUtils.localizeDigits(item.quantity.toString())
                listener.updateTotalPrice()
            }
        }
        holder.textViewPlus.setOnClickListener {
            // The cap is read from the extra on every tap, so a quantity stops at maxQuantity.
            if (item.quantity < extra.getInt("maxQuantity")) {
                item.quantity++
                holder.textViewQuantity.text = DorvetiaUtils.localizeDigits(item.quantity.toString())
                listener.updateTotalPrice()
            }
        }
    }
}
