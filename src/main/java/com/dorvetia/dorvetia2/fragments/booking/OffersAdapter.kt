/*
 * Shows a flat list in which every entry is a ParseObject, and each row's type comes from the
 * object's class: Offer objects are offer rows and any other class is a category header. The list
 * is the booking tab's shownServices, passed by reference. The tab builds a new adapter each time
 * it arranges the offers, since the vehicle type is fixed for each adapter. A tap on an offer row
 * hands that offer to the listener.
 */
package com.dorvetia.dorvetia2.fragments.booking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject
import com.squareup.picasso.Picasso

/**
 * The booking tab's list: a header row for each service category, followed by its offers. An
 * offer row shows the company, the offer's title, the company's rating and the price for the
 * vehicle type, discounted as the wash screen discounts it.
 */
class OffersAdapter(
    private val services: ArrayList<Any>,
    private val vehicleType: String,
    private val listener: OfferSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OfferSelectionListener {
        fun onOfferSelected(offer: ParseObject)
    }

    companion object {
        private const val TYPE_CATEGORY = 0
        private const val TYPE_OFFER = 1
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewBookingCategoryTitle)
    }

    class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewLogo: ImageView = itemView.findViewById(R.id.imageViewBookingOfferLogo)
        val textViewCompany: DorvetiaTextView = itemView.findViewById(R.id.textViewBookingOfferCompany)
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewBookingOfferTitle)
        val textViewRating: DorvetiaTextView = itemView.findViewById(R.id.textViewBookingOfferRating)
        val textViewPrice: DorvetiaTextView = itemView.findViewById(R.id.textViewBookingOfferPrice)
    }

    /**
     * Every entry must be a ParseObject, and any class other than Offer counts as a header.
     */
    private fun isOffer(item: Any): Boolean = (item as ParseObject).className == "Offer"

    override fun getItemViewType(position: Int): Int = if (isOffer(services[position])) TYPE_OFFER else TYPE_CATEGORY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_OFFER) {
            OfferViewHolder(inflater.inflate(R.layout.list_item_booking_offer, parent, false))
        } else {
            CategoryViewHolder(inflater.inflate(R.layout.list_item_booking_category, parent, false))
        }
    }

    override fun getItemCount(): Int = services.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val english = AppConfig.getLanguage() == "en"
        val item = services[position] as ParseObject
        // A header row shows only the category title, so it returns before the offer fields are
        // read.
        if (holder is CategoryViewHolder) {
            holder.textViewTitle.text = item.getString(if (english) "titleEn" else "titleAr")
            return
        }
        // Any holder that is not a category holder was created for TYPE_OFFER.
        holder as OfferViewHolder
        val context = holder.itemView.context
        val company = item.getParseObject("companyObj")
        val category = item.getParseObject("ServiceCategoryObj")
        // With no company, the company text is null and the rating falls through to no reviews.
        holder.textViewCompany.text = company?.getString(if (english) "name" else "nameAr")
        // An offer without a title of its own is named after its category.
        holder.textViewTitle.text = item.getString(if (english) "title" else "titleAr")
                ?: category?.getString(if (english) "titleEn" else "titleAr")
        // A company with zero totalRatings shows no reviews instead of a zero rating; otherwise
        // ratings and totalRatings go to formatRating as they are.
        holder.textViewRating.text = if (company == null || company.getInt("totalRatings") == 0) {
            context.getString(R.string.no_reviews)
        } else {
            DorvetiaUtils.formatRating(context, company.getDouble("ratings"), company.getInt("totalRatings"))
        }
        // With no company or no logo, the URL is null and the placeholder stays; a failed load
        // shows the placeholder too.
        Picasso.get().load(company?.getParseFile("logo")?.url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.imageViewLogo)

        // The price depends on the vehicle type the adapter was built with, so a new type needs a
        // new adapter.
        holder.textViewPrice.text = DorvetiaUtils.formatPrice(BookingPresenter.price(item, vehicleType), context)

        // The listener is set again on every bind, so a recycled row reports the offer now bound
        // to it.
        holder.itemView.setOnClickListener { listener.onOfferSelected(item) }
    }
}
