/*
 * Binds the store fragment's item list directly, reading the same ArrayList the fragment refills.
 * Each bind sets the title in the current language and loads the thumbnail with Picasso. It then
 * sets the price line from "price" and "discount". The discount is a fraction of the price: price
 * 10 with discount 0.2 shows 10 struck through, then 8.
 */
package com.dorvetia.dorvetia2.fragments.store.list

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject
import com.squareup.picasso.Picasso

/**
 * One row per store item: thumbnail, title and price. A discounted item shows its price struck
 * through, then the price after the discount, as the item screen does. A tap opens the item.
 */
class StoreItemsAdapter(
    private val items: ArrayList<ParseObject>,
    private val listener: ItemSelectionListener
) : RecyclerView.Adapter<StoreItemsAdapter.ViewHolder>() {

    /**
     * Implemented by StoreFragment, which opens the item screen.
     */
    interface ItemSelectionListener {
        fun onItemSelected(item: ParseObject)
    }

    /**
     * Looks up the row's views once per holder, not on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewThumbnail: ImageView = itemView.findViewById(R.id.imageViewStoreListThumbnail)
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewStoreListTitle)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewStoreListPrice)
        val textViewDiscountedPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewStoreListDiscountedPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_store_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = items[position]
        // Uses "titleEn" for "en" and "titleAr" for any other language.
        holder.textViewTitle.text = item.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        // The placeholder shows while the image loads and stays if the load fails.
        Picasso.get().load(item.getParseFile("thumbnail")?.url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.imageViewThumbnail)

        // Parse returns 0 for a missing number, so an item without a discount takes the plain
        // branch.
        val price = item.getDouble("price")
        val discount = item.getDouble("discount")
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(price, context)
        // Holders are recycled, so both branches set the strike flag and the second price's
        // visibility. Otherwise a row could keep the look of the item bound to it before.
        if (discount > 0) {
            holder.textViewPrice.paintFlags = holder.textViewPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.textViewDiscountedPrice.visibility = View.VISIBLE
            holder.textViewDiscountedPrice.text = DorvetiaUtils.formatPrice(price * (1 - discount), context)
        } else {
            holder.textViewPrice.paintFlags = holder.textViewPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            holder.textViewDiscountedPrice.visibility = View.GONE
        }
        // The listener gets the item captured at bind time, so a tap always opens the item this
        // row last showed.
        holder.itemView.setOnClickListener { listener.onItemSelected(item) }
    }
}
