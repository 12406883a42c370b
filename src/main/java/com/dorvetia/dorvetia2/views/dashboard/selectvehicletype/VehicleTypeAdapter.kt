/*
 * Lays out vehicle selection as a two-section sticky-header grid: section 0 lists the saved
 * vehicles plus a final add row, and section 1 lists VEHICLE_TYPES. Every tap goes to
 * VehicleTypeListener, as a chosen vehicle, a chosen type, the type picker or a delete to confirm.
 * The adapter never changes its inputs or the selection itself.
 */
package com.dorvetia.dorvetia2.views.dashboard.selectvehicletype

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * Two sections: the saved vehicles, each with a delete button, followed by an "add a vehicle" row;
 * then the vehicle types on their own. The selected vehicle is checked, or, without one, the type.
 */
class VehicleTypeAdapter(
    private val vehicles: List<ParseObject>,
    private val selectedVehicle: ParseObject?,
    private val vehicleType: String?,
    private val listener: VehicleTypeListener
) : StickyHeaderGridAdapter() {

    companion object {
        // The types offers are priced for (price<Type>); each is also the name of its label.
        val VEHICLE_TYPES = listOf("sedan", "cuv", "suv", "motorcycle", "boat")

        /**
         * Only section 0 is named; every other section index is bound as the types section.
         */
        private const val SECTION_VEHICLES = 0
    }

    class HeaderHolder(itemView: View) : HeaderViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewSectionHeader)
    }

    class ItemHolder(itemView: View) : ItemViewHolder(itemView) {
        val checkedTextView: CheckedTextView = itemView.findViewById(R.id.checkedTextViewRow)
        val imageViewDelete: ImageView = itemView.findViewById(R.id.imageViewRowAction)
    }

    override fun getSectionCount(): Int = 2

    /**
     * With two saved vehicles, section 0 has 3 rows: offsets 0 and 1 are the vehicles and offset 2
     * is the add row. Section 1 always has 5.
     */
    override fun getSectionItemCount(section: Int): Int =
        if (section == SECTION_VEHICLES) vehicles.size + 1 else VEHICLE_TYPES.size

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder =
        HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_section_header, parent, false))

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_check, parent, false))

    override fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder, section: Int) {
        (viewHolder as HeaderHolder).textViewTitle.setText(
            if (section == SECTION_VEHICLES) R.string.select_vehicle_my_vehicles else R.string.select_vehicle_types)
    }

    override fun onBindItemViewHolder(viewHolder: ItemViewHolder, section: Int, offset: Int) {
        val holder = viewHolder as ItemHolder
        val context = holder.itemView.context
        // Holders are recycled across sections, so the delete icon is hidden first and shown again
        // only on a vehicle row.
        holder.imageViewDelete.visibility = View.GONE
        if (section != SECTION_VEHICLES) {
            val type = VEHICLE_TYPES[offset]
            // The type string doubles as the name of its string resource, which is looked up at
            // bind time.
            holder.checkedTextView.text = DorvetiaUtils.getResourceString(context, type, "string", context.packageName)
            // A type is checked only while no vehicle is selected; with selectedVehicle null and
            // vehicleType "suv", the third type row is checked.
            holder.checkedTextView.isChecked = selectedVehicle == null && type == vehicleType
            holder.checkedTextView.setOnClickListener { listener.onVehicleTypeChosen(type) }
        } else if (offset == vehicles.size) {
            holder.checkedTextView.setText(R.string.select_vehicle_add)
            // Reset here, because a recycled row that was checked may be reused for this row.
            holder.checkedTextView.isChecked = false
            holder.checkedTextView.setOnClickListener { listener.openVehicleTypePicker() }
        } else {
            val vehicle = vehicles[offset]
            // make, model and year fill the row's format string; a missing year reads as 0.
            holder.checkedTextView.text = context.getString(R.string.select_vehicle_row, vehicle.getString("make"),
                vehicle.getString("model"), vehicle.getInt("year"))
            // Matched by objectId, so another instance of the same vehicle still shows as checked.
            holder.checkedTextView.isChecked = vehicle.objectId == selectedVehicle?.objectId
            holder.checkedTextView.setOnClickListener { listener.onVehicleSelected(vehicle) }
            holder.imageViewDelete.setImageResource(android.R.drawable.ic_menu_delete)
            holder.imageViewDelete.visibility = View.VISIBLE
            holder.imageViewDelete.setOnClickListener { listener.confirmDeleteVehicle(vehicle) }
        }
    }
}
