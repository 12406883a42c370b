/*
 * Turns each order in list into a review row by reading its rating fields, the customer's fullName
 * and dayDate. The list is only read, never changed, so its order is the display order.
 */
package com.dorvetia.dorvetia2.views.company.reviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per rated order: the rating, the customer's name, the service day and the comment. A
 * tap hands the order to the listener.
 */
class ReviewsAdapter(
    private val list: List<ParseObject>,
    private val listener: ReviewOrderListener
) : RecyclerView.Adapter<ReviewsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ratingBar: RatingBar = itemView.findViewById(R.id.ratingBarReview)
        val textViewName: DorvetiaTextView = itemView.findViewById(R.id.textViewReviewName)
        val textViewDate: DorvetiaTextView = itemView.findViewById(R.id.textViewReviewDate)
        val textViewComment: DorvetiaTextView = itemView.findViewById(R.id.textViewReviewComment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_review, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = list[position]
        // A missing clientRating reads as 0, which shows an empty bar; the bar takes a Float, so
        // the Double is converted.
        holder.ratingBar.rating = order.getDouble("clientRating").toFloat()
        // The name is read only from a fetched user, which ReviewsPresenter asks for with
        // include("userObj"). Without the pointer or its data, the text is left empty.
        holder.textViewName.text = order.getParseUser("userObj")?.takeIf { it.isDataAvailable }?.getString("fullName")
        // A missing dayDate leaves the date blank instead of being formatted.
        holder.textViewDate.text = order.getDate("dayDate")?.let { DorvetiaUtils.fullDateFormat().format(it) }
        holder.textViewComment.text = order.getString("clientRatingComment")
        // Set again on every bind, because a reused holder must hand over the order it shows now.
        holder.itemView.setOnClickListener {
            listener.openOrderDetail(order)
        }
    }
}
