/*
 * Lists the company's Offer objects, each row with a title in the app language and the price for
 * the chosen vehicle type, and passes the tapped offer to ServiceListView. The price field name is
 * built the same way as in AddOrderPresenter.createOrder, so the price shown here is the one saved
 * on the order.
 */
package com.dorvetia.dorvetia2.business.views.addorder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject

/**
 * The company's services with their price for vehicleType ("sedan" reads priceSedan). A tap asks
 * for the customer's phone.
 */
class ServiceAdapter(
    private val services: List<ParseObject>,
    private val vehicleType: String?,
    private val listener: ServiceListView
) : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        return ServiceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_order_service, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        holder.bind(services[position])
    }

    override fun getItemCount(): Int = services.size

    inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewServiceTitle = itemView.findViewById<TextView>(R.id.textViewServiceTitle)
        private val textViewServicePrice = itemView.findViewById<TextView>(R.id.textViewServicePrice)

        fun bind(service: ParseObject) {
            // The offer's own title, else its category's, in the app language.
            val english = AppConfig.getLanguage() == "en"
            // When the language is not "en", both lookups use titleAr, first on the offer and then
            // on its category; if neither has one, the row's title is empty.
            textViewServiceTitle.text = service.getString(if (english) "title" else "titleAr")
                ?: service.getParseObject("ServiceCategoryObj")?.getString(if (english) "titleEn" else "titleAr")
            // A null vehicleType reads the plain "price" field; capitalize changes only the first
            // letter, so "suv" reads priceSuv.
            textViewServicePrice.text = DorvetiaUtils.formatPrice(
                service.getDouble("price" + vehicleType.orEmpty().capitalize()), itemView.context
            )
            itemView.setOnClickListener { listener.showPhoneDialog(service) }
        }
    }
}
