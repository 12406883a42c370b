/*
 * Shows each color object as a checkable swatch, with its colorCode as the background and its
 * English or Arabic title as the text. The adapter holds the one selected object. A tap stores
 * that object, rebinds every row so that only it stays checked, and then passes it to the
 * VehicleColorView listener.
 */
package com.dorvetia.dorvetia2.views.vehicle.color

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * A swatch per color; the tapped one is checked and handed to the view.
 */
class ColorAdapter(
    private val colorList: List<ParseObject>,
    private val listener: VehicleColorView
) : RecyclerView.Adapter<ColorAdapter.ViewHolder>() {

    /**
     * Null until the first tap, so no row starts checked. It is compared by identity, so only that
     * exact instance from colorList shows as checked.
     */
    private var selected: ParseObject? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkedTextView: CheckedTextView = itemView.findViewById(R.id.checkedTextViewColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_vehicle_color, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = colorList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color = colorList[position]
        // A missing or unreadable code shows grey.
        holder.checkedTextView.setBackgroundColor(
            try { Color.parseColor(color.getString("colorCode")) } catch (e: Exception) { Color.GRAY })
        // Only the language "en" reads titleEn; any other language reads titleAr.
        holder.checkedTextView.text = color.getString(if (AppConfig.getLanguage() == "en") "titleEn" else "titleAr")
        holder.checkedTextView.isChecked = color === selected
        holder.checkedTextView.setOnClickListener {
            selected = color
            // Rebinding every row clears the check on the swatch tapped before, since each row
            // recomputes isChecked from selected.
            notifyDataSetChanged()
            listener.onColorSelected(color)
        }
    }
}
