/*
 * Each method reads or changes the order with one background Parse call and reports the outcome
 * through the OrderEventListener. The exception is logOrderEvent, which hands the note to
 * DorvetiaUtils. Rating and cancellation edit the order in memory first. They then save it in one
 * saveAllInBackground call together with the company or user they also change. Errors reach
 * showError as a text, or as a string resource id when the order has no offer.
 */
package com.dorvetia.dorvetia2.views.myorders.detail

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * Reads and changes one Order: refresh, rating, cancellation, reorder and the order log. The
 * company's ratings and totalRatings follow the ratings given and removed here.
 */
class OrderPresenter(private val listener: OrderEventListener) {

    companion object {
        private const val ORDER_CLASS = "Order"
    }

    /**
     * Reads the order again with the company, vehicle and charity campaign it shows.
     */
    fun refreshOrder(order: ParseObject, shouldOpenMap: Boolean) {
        val query = ParseQuery.getQuery<ParseObject>(ORDER_CLASS)
        query.include("companyObj")
        query.include("vehicleObj")
        query.include("charityCampaignObj")
        // When the read fails without an exception, showError gets an empty text.
        query.getInBackground(order.objectId) { refreshed, e ->
            if (e == null && refreshed != null) {
                listener.onOrderRefreshed(refreshed, shouldOpenMap)
            } else {
                listener.showError(e?.message.orEmpty())
            }
        }
    }

    /**
     * The offer the order was booked with, kept in offerObj when the order was placed.
     */
    fun reorder(order: ParseObject) {
        val offer = order.getParseObject("offerObj")
        if (offer == null) {
            listener.showError(R.string.order_detail_offer_not_available)
            return
        }
        val query = ParseQuery.getQuery<ParseObject>("Offer")
        query.include("companyObj")
        query.getInBackground(offer.objectId) { fetchedOffer, e ->
            if (e == null && fetchedOffer != null) {
                listener.onReorderRequested(fetchedOffer, null)
            } else {
                listener.showError(e?.message.orEmpty())
            }
        }
    }

    fun rateOrder(order: ParseObject, rating: Int, comment: String) {
        order.put("clientRating", rating.toDouble())
        order.put("clientRatingComment", comment)
        val company = order.getParseObject("companyObj")
        val toSave = arrayListOf(order)
        // Only a company whose fields were fetched is updated, so the average is built on its
        // stored values; otherwise only the order is saved.
        if (company != null && company.isDataAvailable) {
            val total = company.getInt("totalRatings")
            // Running average: ratings 4.0 over 3 and a new rating of 5 give (4.0*3+5)/4 = 4.25
            // over 4.
            company.put("ratings", (company.getDouble("ratings") * total + rating) / (total + 1))
            company.put("totalRatings", total + 1)
            toSave.add(company)
        }
        ParseObject.saveAllInBackground(toSave) { e ->
            if (e == null) {
                listener.onOrderCompleted()
            } else {
                listener.showError(e.message.orEmpty())
            }
        }
    }

    fun removeRating(order: ParseObject) {
        val rating = order.getDouble("clientRating")
        order.put("clientRating", 0.0)
        order.remove("clientRatingComment")
        val company = order.getParseObject("companyObj")
        val toSave = arrayListOf(order)
        // Nothing is taken off the company when the order had no rating, since a missing
        // clientRating reads as 0.
        if (company != null && company.isDataAvailable && rating > 0) {
            val total = company.getInt("totalRatings")
            if (total > 1) {
                // Reverses rateOrder: 4.25 over 4, less a rating of 5, gives (17-5)/3 = 4.0 over
                // 3. With one or no ratings left, the company goes back to 0 and 0.
                company.put("ratings", (company.getDouble("ratings") * total - rating) / (total - 1))
                company.put("totalRatings", total - 1)
            } else {
                company.put("ratings", 0.0)
                company.put("totalRatings", 0)
            }
            toSave.add(company)
        }
        ParseObject.saveAllInBackground(toSave) { e ->
            if (e == null) {
                listener.onOrderUpdated(order)
            } else {
                listener.showError(e.message.orEmpty())
            }
        }
    }

    /**
     * reason is "Refund" or "Credit" for a paid order, else "". "Credit" puts what was paid (price,
     * extras and donation) back in the wallet; a refund is left to the team, who read
     * cancelReason.
     */
    fun cancelOrder(order: ParseObject, reason: String) {
        order.put("status", "canceled")
        if (reason.isNotEmpty()) {
            order.put("cancelReason", reason)
        }
        val toSave = arrayListOf(order)
        // Only "Credit" touches the wallet; "Refund" and "" save the order alone.
        if (reason == "Credit") {
            var paid = order.getDouble("price") + order.getDouble("charityDonation")
            for (extra in order.getList<String>("extras").orEmpty()) {
                // Field 4 of each extra is its line total: price 10, donation 1 and one extra at
                // 3.5 put 14.5 back.
                paid += extra.split("###")[4].toDouble()
            }
            val user = ParseUser.getCurrentUser()
            // Adds to the current user's field named by AppConfig.creditKey(), which is saved
            // together with the order.
            user.increment(AppConfig.creditKey(), paid)
            toSave.add(user)
        }
        ParseObject.saveAllInBackground(toSave) { e ->
            if (e == null) {
                listener.onOrderCancelled(order)
            } else {
                listener.showError(e.message.orEmpty())
            }
        }
    }

    fun logOrderEvent(order: ParseObject, message: String) {
        DorvetiaUtils.addOrderNote(order, message)
    }
}
