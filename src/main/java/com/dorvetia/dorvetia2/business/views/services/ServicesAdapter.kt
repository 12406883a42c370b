package com.dorvetia.dorvetia2.business.views.services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.services.category.ServicesView
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject

/**
 * The company's offers, each with a switch that shows or hides it at selectedTime. A hidden offer
 * is kept in the day's hiddenOffers as "objectId###hour", so one day can hide an offer at some
 * hours only. Every change hands the whole list to the listener.
 */
class ServicesAdapter(
    private val services: ArrayList<ParseObject>,
    hiddenOffers: ArrayList<String>?,
    private val selectedTime: Int,
    private val listener: ServicesView
) : RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder>() {

    private val hiddenOffers: ArrayList<String> = hiddenOffers ?: ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        return ServiceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_service_toggle, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        holder.bind(services[position])
    }

    override fun getItemCount(): Int = services.size

    private fun entryOf(offer: ParseObject): String = offer.objectId + "###" + selectedTime

    // The offer's own title, else its category's, in the app language.
    private fun titleOf(offer: ParseObject): String? {
        val english = AppConfig.getLanguage() == "en"
        return offer.getString(if (english) "title" else "titleAr")
            ?: offer.getParseObject("ServiceCategoryObj")?.getString(if (english) "titleEn" else "titleAr")
    }

    inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewServiceTitle = itemView.findViewById<TextView>(R.id.textViewServiceTitle)
        private val switchServiceVisible = itemView.findViewById<SwitchCompat>(R.id.switchServiceVisible)

        fun bind(offer: ParseObject) {
            textViewServiceTitle.text = titleOf(offer)
            // The listener is cleared before the state is set, so binding does not count as a change.
            switchServiceVisible.setOnCheckedChangeListener(null)
            switchServiceVisible.isChecked = !hiddenOffers.contains(entryOf(offer))
            switchServiceVisible.setOnCheckedChangeListener { _, visible ->
                if (visible) {
                    hiddenOffers.remove(entryOf(offer))
                } else {
                    hiddenOffers.add(entryOf(offer))
                }
                listener.onHiddenOffersChanged(hiddenOffers)
            }
        }
    }
}
