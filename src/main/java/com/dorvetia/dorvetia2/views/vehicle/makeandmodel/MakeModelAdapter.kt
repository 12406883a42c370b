/*
 * Binds a list that can mix makes and models. Each row shows the make's or the model's name, and
 * any other item shows its toString. A tap passes the raw item to VehicleMakeView.onItemClick,
 * which must tell makes from models by their type.
 */
package com.dorvetia.dorvetia2.views.vehicle.makeandmodel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.models.VehicleMake
import com.dorvetia.dorvetia2.models.VehicleModel
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView

/**
 * One text row per make or model; a tap hands the item to the listener.
 */
class MakeModelAdapter(
    private val items: List<Any>,
    private val listener: VehicleMakeView
) : RecyclerView.Adapter<MakeModelAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: DorvetiaTextView = itemView.findViewById(R.id.textViewMakeModelName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_make_model, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textViewName.text = when (item) {
            is VehicleMake -> item.make
            is VehicleModel -> item.model
            else -> item.toString()
        }
        // The listener is set again on every bind, replacing the one a recycled holder had before,
        // so a tap always reports the item bound to that row now.
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }
}
