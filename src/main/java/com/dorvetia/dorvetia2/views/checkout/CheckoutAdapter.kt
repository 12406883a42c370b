/*
 * Binds each cart item with the offer at the same index in offers, so the two lists must stay
 * aligned for the company and price to match. Names and company follow the app language, and the
 * vehicle line comes from the item's vehicle and type. The price is computed here from the offer.
 * Taps read the holder's position at click time and pass it to CheckoutCallbacks, which owns
 * removing items and changing vehicles.
 */
package com.dorvetia.dorvetia2.views.checkout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per cart item: service, company, vehicle, extras and the item's price. cart and offers
 * are the checkout's parallel lists; a tap on the vehicle picks another one and the remove icon
 * drops the item.
 */
class CheckoutAdapter(
    private val cart: ArrayList<ParseObject>,
    private val offers: ArrayList<ParseObject>,
    private val callbacks: CheckoutCallbacks
) : RecyclerView.Adapter<CheckoutAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewItemName: DorvetiaTextView = itemView.findViewById(R.id.textViewCheckoutItemName)
        val textViewCompanyName: DorvetiaTextView = itemView.findViewById(R.id.textViewCheckoutCompanyName)
        val textViewVehicle: DorvetiaTextView = itemView.findViewById(R.id.textViewCheckoutVehicle)
        val textViewExtras: DorvetiaTextView = itemView.findViewById(R.id.textViewCheckoutExtras)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewCheckoutPrice)
        val imageViewRemove: AppCompatImageView = itemView.findViewById(R.id.imageViewCheckoutRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_checkout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = cart.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = cart[position]
        // Any language other than en uses the Arabic fields where they exist.
        val english = AppConfig.getLanguage() == "en"

        // items[0]: type###maximumGift###titleEn###detailsEn###titleAr###detailsAr
        val parts = item.getList<String>("items")?.firstOrNull()?.split("###").orEmpty()
        // The type is the first field; a missing items list gives an empty type and an empty name.
        val type = parts.getOrElse(0) { "" }
        // With five or more parts a non-English row shows parts[4]; with fewer it falls back to
        // the English title in parts[2].
        holder.textViewItemName.text = if (!english && parts.size > 4) parts[4] else parts.getOrElse(2) { "" }

        // The company is fetched by the checkout before the rows are drawn; a bare pointer shows
        // no name and no fee.
        val offer = offers.getOrNull(position)
        // An unfetched company stays null, which leaves the name empty and passes null to
        // extraCharge below.
        val company = offer?.getParseObject("companyObj")?.takeIf { it.isDataAvailable }
        holder.textViewCompanyName.text = company?.getString(if (english) "name" else "nameAr")

        val vehicle = item.getParseObject("vehicleObj")?.takeIf { it.isDataAvailable }
        // The type doubles as a string resource name; 0 means no such resource, and the raw type
        // is shown.
        val typeLabelId = DorvetiaUtils.getResourceId(context, type, "string", context.packageName)
        val typeLabel = if (typeLabelId != 0) context.getString(typeLabelId) else type
        // Without a fetched vehicle only the type label shows.
        holder.textViewVehicle.text = if (vehicle != null) vehicle.getString("model") + ", " + typeLabel else typeLabel
        holder.textViewVehicle.setOnClickListener {
            // The position is read at click time because the bound position goes stale once items
            // above this row are removed.
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callbacks.openVehicleSelection(adapterPosition, cart[adapterPosition])
            }
        }

        val extras = item.getList<String>("extras").orEmpty()
        holder.textViewExtras.text = if (extras.isEmpty()) {
            context.getString(R.string.no_extras)
        } else {
            "(" + extras.size + ") " + context.getString(R.string.extras)
        }

        // Same price as the checkout total counts for the item, without its extras.
        if (offer != null) {
            // The base field is chosen by type, so type sedan reads priceSedan. A missing field
            // reads as 0.
            var price = offer.getDouble("price" + type.capitalize()) + DorvetiaUtils.extraCharge(company)
            // Offer discounts take precedence over a gift or the item's discount, and both rates
            // apply in turn. For example, 10.0 with discountSP 0.2 and discount 0.1 gives 10.0 ×
            // 0.8 × 0.9 = 7.2.
            if (offer.getDouble("discountSP") > 0 || offer.getDouble("discount") > 0) {
                price *= 1 - offer.getDouble("discountSP")
                price *= 1 - offer.getDouble("discount")
            } else if (item.has("gift") && item.getDouble("gift") > 0) {
                // A gift is an amount rather than a rate, and the price stops at zero. For
                // example, 5.0 with a gift of 8.0 shows 0.0.
                price = (price - item.getDouble("gift")).coerceAtLeast(0.0)
            } else {
                // Otherwise the item's own rate applies; a missing discount reads 0 and leaves the
                // price unchanged.
                price *= 1 - item.getDouble("discount")
            }
            holder.textViewPrice.text = DorvetiaUtils.formatPrice(price, context)
        }

        holder.imageViewRemove.setOnClickListener {
            // Removal also passes the click-time position; the callback owns the list change and
            // the notify.
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                callbacks.onItemRemoved(adapterPosition)
            }
        }
    }
}
