/*
 * Binds each line of the cart's items list, a string of fields joined by "###", to a row with
 * title, quantity, line price and buttons. lines() is read again on every call, so the row count
 * and contents follow the cart object as soon as it changes. The adapter never edits the cart; it
 * only asks the callback to. Plus is allowed up to the matched store item's inventory, and without
 * a limit when no store item matches.
 */
package com.dorvetia.dorvetia2.views.store.cart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per line of the cart's items ("###" fields: storeItemId, titleEn, titleAr, thumbnail,
 * quantity, price, discount). The quantity stays between 1 and the item's inventory. items are the
 * store items added to the cart; a row's item is found by its id, since items may hold one item
 * more than once.
 */
class CartItemsAdapter(
    private val cart: ParseObject,
    private val items: ArrayList<ParseObject>,
    private val callback: CartCallback
) : RecyclerView.Adapter<CartItemsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemTitle)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemPrice)
        val textViewQty: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemQty)
        val buttonMinus: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemMinus)
        val buttonPlus: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemPlus)
        val buttonRemove: DorvetiaTextView = itemView.findViewById(R.id.textViewCartItemRemove)
    }

    /**
     * A missing items list counts as empty, which gives zero rows.
     */
    private fun lines(): List<String> = cart.getList<String>("items").orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_store_cart, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = lines().size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fields = lines()[position].split("###")
        // Field 4 is the quantity and field 0 the store item id used to find storeItem; a line
        // with fewer than seven fields fails here or below.
        val quantity = fields[4].toInt()
        val storeItem = items.firstOrNull { it.objectId == fields[0] }
        holder.textViewTitle.text = if (AppConfig.getLanguage() == "en") fields[1] else fields[2]
        holder.textViewQty.text = quantity.toString()
        // Line total is price × (1 − discount) × quantity, so discount is a fraction: price 10,
        // discount 0.2 and quantity 3 give 24.
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(fields[5].toDouble() * (1.0 - fields[6].toDouble()) * quantity, holder.itemView.context)

        holder.buttonMinus.setOnClickListener {
            // adapterPosition is read at tap time, so a row that has moved still names its current
            // line; quantity cannot drop below 1 here.
            if (quantity > 1) callback.updateCartItemQuantity(holder.adapterPosition, quantity - 1)
        }
        holder.buttonPlus.setOnClickListener {
            // Without a matching store item the quantity is not capped.
            if (storeItem == null || quantity < storeItem.getInt("inventory")) {
                callback.updateCartItemQuantity(holder.adapterPosition, quantity + 1)
            }
        }
        holder.buttonRemove.setOnClickListener { callback.removeCartItem(holder.adapterPosition) }
        holder.textViewTitle.setOnClickListener { if (storeItem != null) callback.openStoreDetail(storeItem) }
    }
}
