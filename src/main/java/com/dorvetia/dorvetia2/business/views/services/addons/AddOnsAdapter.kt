/*
 * Lists add-ons as checkboxes whose checked state is read on each bind from the add-on's
 * offerObjectId list, not kept in the adapter. A tap only reports the add-on to the listener. The
 * adapter writes nothing back, so the link changes only if the listener updates offerObjectId.
 */
package com.dorvetia.dorvetia2.business.views.services.addons

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * The company's add-ons, each checked when it is linked to the offer (the offer's objectId is in
 * its offerObjectId), with edit and delete.
 */
class AddOnsAdapter(
    private val offer: ParseObject,
    private val addOns: List<ParseObject>,
    private val listener: AddOnsListener
) : RecyclerView.Adapter<AddOnsAdapter.AddOnViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddOnViewHolder {
        return AddOnViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_add_on, parent, false))
    }

    override fun onBindViewHolder(holder: AddOnViewHolder, position: Int) {
        val addOn = addOns[position]
        holder.checkBox.text = addOn.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        // Recomputed on each bind, so a recycled row shows the state of the add-on it now holds.
        holder.checkBox.isChecked = addOn.getList<String>("offerObjectId").orEmpty().contains(offer.objectId)
        // A click listener rather than a change listener, so setting isChecked during binding
        // never reports a toggle.
        holder.checkBox.setOnClickListener { listener.toggleOfferLink(addOn) }
        holder.edit.setOnClickListener { listener.openAddOnEditor(addOn) }
        holder.delete.setOnClickListener { listener.confirmDeleteAddOn(addOn) }
    }

    override fun getItemCount(): Int = addOns.size

    class AddOnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBoxAddOn)
        val edit: View = itemView.findViewById(R.id.textViewAddOnEdit)
        val delete: View = itemView.findViewById(R.id.textViewAddOnDelete)
    }
}
