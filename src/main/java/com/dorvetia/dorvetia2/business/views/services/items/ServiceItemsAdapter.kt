package com.dorvetia.dorvetia2.business.views.services.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * The service items with a check box each, checked when the offer includes the item (its objectId
 * is in the offer's includedItems, which the wash screen lists). A change updates the offer and
 * hands it to the listener to save.
 */
class ServiceItemsAdapter(
    private val items: ArrayList<ParseObject>,
    private val offer: ParseObject,
    private val listener: ItemActionListener
) : RecyclerView.Adapter<ServiceItemsAdapter.ItemViewHolder>() {

    interface ItemActionListener {
        fun saveItem(parseObject: ParseObject)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_check, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        val checkBox = holder.itemView as CheckBox
        checkBox.setOnCheckedChangeListener(null)
        checkBox.text = item.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        checkBox.isChecked = offer.getList<String>("includedItems").orEmpty().contains(item.objectId)
        checkBox.setOnCheckedChangeListener { _, checked ->
            val included = ArrayList(offer.getList<String>("includedItems").orEmpty())
            included.remove(item.objectId)
            if (checked) included.add(item.objectId)
            offer.put("includedItems", included)
            listener.saveItem(offer)
        }
    }

    override fun getItemCount(): Int = items.size

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
