/*
 * Lays out the offers in a sticky-header grid, one section of one item per offer. Price fields
 * write straight into the offer object through a TextWatcher, so typed prices live only on the
 * in-memory offer until the save button asks the listener to save it. The other rows report taps
 * with the section index so the listener can open editors. Item and add-on names are matched from
 * the lists passed in, and a null list shows no names.
 */
package com.dorvetia.dorvetia2.business.views.services.add

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * One section per offer: a header with its title and a delete action, then the offer itself. Its
 * prices per vehicle type ("sedan" is priceSedan, as the booking reads them) are written into the
 * offer as they are typed and saved with it; the rows below name the included items, the linked
 * add-ons, the title and the description, and open their editors.
 */
class AddServicesAdapter(
    private val context: Context,
    private val offers: ArrayList<ParseObject>,
    private val listener: AddServiceOptionsView,
    private val items: ArrayList<ParseObject>?,
    private val addOns: ArrayList<ParseObject>?
) : StickyHeaderGridAdapter() {

    companion object {
        /**
         * Index i pairs with the holder's price field i, so this order must match
         * OfferViewHolder.prices; "cuv" gives the key priceCuv.
         */
        val VEHICLE_TYPES = listOf("sedan", "cuv", "suv", "motorcycle")
    }

    private val english = AppConfig.getLanguage() == "en"

    override fun getSectionCount(): Int = offers.size

    /**
     * Each section holds just the offer's body under its header.
     */
    override fun getSectionItemCount(section: Int): Int = 1

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder =
        HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_business_offer_header, parent, false))

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder =
        OfferViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_business_offer, parent, false))

    override fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder, section: Int) {
        val offer = offers[section]
        // The category title is used only when the offer has no title of its own and the
        // category's data is available.
        viewHolder.itemView.findViewById<TextView>(R.id.textViewOfferTitle).text = offer.getString(if (english) "title" else "titleAr")
            ?: offer.getParseObject("ServiceCategoryObj")?.takeIf { it.isDataAvailable }?.getString(if (english) "titleEn" else "titleAr")
        // Deletion is only requested here; the listener decides what happens to the offer.
        viewHolder.itemView.findViewById<View>(R.id.textViewOfferDelete).setOnClickListener { listener.onDeleteRequested(offer) }
    }

    override fun onBindItemViewHolder(viewHolder: ItemViewHolder, section: Int, offset: Int) {
        val offer = offers[section]
        val holder = viewHolder as OfferViewHolder
        holder.prices.forEachIndexed { i, field ->
            val key = "price" + VEHICLE_TYPES[i].capitalize()
            // The previous watcher is removed before setText. Otherwise, on a recycled holder,
            // setText would fire it and write this offer's text into the offer the row showed
            // before.
            holder.watchers[i]?.let { field.removeTextChangedListener(it) }
            // A missing price shows an empty field rather than 0.0.
            field.setText(if (offer.has(key)) offer.getDouble(key).toString() else "")
            holder.watchers[i] = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Unparseable or empty input stores 0.0, so clearing a field sets the price to
                    // zero rather than removing it; "12.5" stores 12.5.
                    offer.put(key, s.toString().toDoubleOrNull() ?: 0.0)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            field.addTextChangedListener(holder.watchers[i])
        }

        // includedItems holds service item objectIds. The names follow the order of items, not the
        // offer's order.
        val included = offer.getList<String>("includedItems").orEmpty()
        val itemNames = items.orEmpty().filter { included.contains(it.objectId) }.map { it.getString(if (english) "titleEn" else "titleAr") }
        // The link is kept on the add-on: an add-on is named here when its offerObjectId list
        // contains this offer's objectId.
        val addOnNames = addOns.orEmpty().filter { it.getList<String>("offerObjectId").orEmpty().contains(offer.objectId) }
            .map { it.getString(if (english) "titleEn" else "titleAr") }
        holder.itemsRow.text = context.getString(R.string.business_offer_items, itemNames.joinToString(", "))
        holder.addOnsRow.text = context.getString(R.string.business_offer_add_ons, addOnNames.joinToString(", "))
        holder.titleRow.text = context.getString(R.string.business_offer_title, offer.getString(if (english) "title" else "titleAr").orEmpty())
        holder.descriptionRow.text = context.getString(R.string.business_offer_description, offer.getString(if (english) "details" else "detailsAr").orEmpty())

        // section is also the offer's index in offers, which is the pos the listener receives.
        holder.itemsRow.setOnClickListener { listener.openServiceItems(section, offer) }
        holder.addOnsRow.setOnClickListener { listener.openAddOns(section, offer) }
        holder.titleRow.setOnClickListener { listener.openCustomTitle(section, offer) }
        holder.descriptionRow.setOnClickListener { listener.openAdditionalDescription(section, offer) }
        holder.saveButton.setOnClickListener { listener.onSaveRequested(offer) }
    }

    class OfferViewHolder(itemView: View) : ItemViewHolder(itemView) {
        val prices: List<EditText> = listOf(R.id.editTextPriceSedan, R.id.editTextPriceCuv, R.id.editTextPriceSuv, R.id.editTextPriceMotorcycle)
            .map { itemView.findViewById<EditText>(it) }
        /**
         * One slot per price field, holding the watcher attached last so the next bind can remove
         * it.
         */
        val watchers = arrayOfNulls<TextWatcher>(4)
        val itemsRow: TextView = itemView.findViewById(R.id.textViewOfferItems)
        val addOnsRow: TextView = itemView.findViewById(R.id.textViewOfferAddOns)
        val titleRow: TextView = itemView.findViewById(R.id.textViewOfferCustomTitle)
        val descriptionRow: TextView = itemView.findViewById(R.id.textViewOfferDescription)
        val saveButton: View = itemView.findViewById(R.id.buttonOfferSave)
    }
}
