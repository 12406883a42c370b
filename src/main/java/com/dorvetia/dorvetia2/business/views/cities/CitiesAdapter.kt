/*
 * Shows each City ParseObject in the given list as one text row and reports a tapped row to
 * CityListener.openAreas with that row's object. The list is held as passed and never changed
 * here.
 */
package com.dorvetia.dorvetia2.business.views.cities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

// The cities by name in the app language; a tap opens the city's areas.
class CitiesAdapter(
    private val cities: List<ParseObject>,
    private val listener: CityListener
) : RecyclerView.Adapter<CitiesAdapter.CityViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
        // The row layout's root must be a TextView, because onBindViewHolder casts itemView to
        // TextView.
        return CityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_title, parent, false))
    }

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
        // Any language other than "en" reads cityNameAr. A city without the chosen name field
        // gives null text, so its row is empty.
        val city = cities[position]
        (holder.itemView as TextView).text = city.getString(if (AppConfig.getLanguage() == "en") "cityNameEn" else "cityNameAr")
        // The click captures the city object itself, not the position.
        holder.itemView.setOnClickListener { listener.openAreas(city) }
    }

    override fun getItemCount(): Int = cities.size

    class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
