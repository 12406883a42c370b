package com.dorvetia.dorvetia2.presenter.booking

import com.dorvetia.dorvetia2.model.CartItem
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * Booking a wash: the offers the booking tab lists, the service items an offer includes, and the
 * cart item the wash screen hands to checkout. Built as a property initializer, so the constructor
 * does not touch the view.
 */
class BookingPresenter(private val view: WashDetailView) {

    companion object {
        // The things a wash can include, named by objectId in an offer's includedItems.
        const val SERVICE_ITEM_CLASS = "ServiceItem"
        // What Offer.ServiceCategoryObj points to: titleEn, titleAr, detailsEn, detailsAr, isDefault.
        const val CATEGORY_CLASS = "ServiceCategory"

        /**
         * What the customer pays for the offer's wash of the vehicle type, before extras: the price
         * for the type plus the company's extra charge, less both discounts one after the other.
         */
        fun price(offer: ParseObject, vehicleType: String): Double {
            val company = offer.getParseObject("companyObj")
            return (offer.getDouble("price" + vehicleType.capitalize()) + DorvetiaUtils.extraCharge(company)) *
                    (1 - offer.getDouble("discountSP")) * (1 - offer.getDouble("discount"))
        }

        /**
         * The offers of services (as loadServices lists them) that belong to the category (null:
         * any) and to one of the filter's categories (none: any), and include every one of the
         * filter's items; in the sort order (FilterAdapter.SORT_KEYS), each service category
         * followed by its offers.
         */
        fun arrange(services: List<Any>, vehicleType: String, category: ParseObject?, sortType: String,
                    categories: List<String>, items: List<String>): ArrayList<Any> {
            val offers = services.map { it as ParseObject }.filter { it.className == "Offer" }.filter {
                val categoryId = it.getParseObject("ServiceCategoryObj")?.objectId
                (category == null || categoryId == category.objectId) &&
                        (categories.isEmpty() || categoryId in categories) &&
                        it.getList<String>("includedItems").orEmpty().containsAll(items)
            }
            val company = { offer: ParseObject -> offer.getParseObject("companyObj") }
            val sorted = when (sortType) {
                "rating" -> offers.sortedByDescending { company(it)?.getDouble("ratings") ?: 0.0 }
                // Companies whose drivers can be followed on the map first.
                "tracking" -> offers.sortedByDescending { company(it)?.getBoolean("isTrackingEnabled") ?: false }
                "discount" -> offers.sortedBy { (1 - it.getDouble("discountSP")) * (1 - it.getDouble("discount")) }
                "low_to_high" -> offers.sortedBy { price(it, vehicleType) }
                "high_to_low" -> offers.sortedByDescending { price(it, vehicleType) }
                // Popularity: the most rated companies first.
                else -> offers.sortedByDescending { company(it)?.getInt("totalRatings") ?: 0 }
            }
            return group(sorted)
        }

        // Each service category, in the order its first offer comes, followed by its offers.
        private fun group(offers: List<ParseObject>): ArrayList<Any> {
            val byCategory = LinkedHashMap<String, ArrayList<ParseObject>>()
            val categories = HashMap<String, ParseObject>()
            for (offer in offers) {
                val category = offer.getParseObject("ServiceCategoryObj") ?: continue
                categories[category.objectId] = category
                byCategory.getOrPut(category.objectId) { ArrayList() }.add(offer)
            }
            val services = ArrayList<Any>()
            for ((categoryId, categoryOffers) in byCategory) {
                services.add(categories[categoryId]!!)
                services.addAll(categoryOffers)
            }
            return services
        }
    }

    fun start() {
        val query = ParseQuery.getQuery<ParseObject>(SERVICE_ITEM_CLASS)
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { items: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.onItemsLoaded(items.orEmpty())
            } else {
                view.onError(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * The offers of the active companies of the selected country, each service category followed
     * by its offers. Offers come with their company and category; the list shows their prices for
     * the vehicle type.
     */
    fun loadServices() {
        view.showProgress()
        val companies = ParseQuery.getQuery<ParseObject>("Company")
        companies.whereEqualTo("status", "active")
        companies.whereEqualTo("country", AppConfig.countryCode())
        val query = ParseQuery.getQuery<ParseObject>("Offer")
        query.whereMatchesQuery("companyObj", companies)
        query.whereNotEqualTo("isDeleted", true)
        query.include("companyObj")
        query.include("ServiceCategoryObj")
        query.limit = 1000
        query.findInBackground(FindCallback<ParseObject> { offers: List<ParseObject>?, e: ParseException? ->
            view.hideProgress()
            if (e != null) {
                view.onError(e.localizedMessage ?: "")
                return@FindCallback
            }
            view.onServicesLoaded(group(offers.orEmpty()))
        })
    }

    /**
     * Builds the cart item of the offer for checkout: an unsaved Order, which checkout saves when
     * the order is placed. The price is the undiscounted price for the selected vehicle type plus
     * the company's extra charge; both discounts are kept in their own fields. Only extras with a
     * quantity are kept.
     */
    fun saveBooking(offer: ParseObject, extras: ArrayList<CartItem>, time: Int, date: String, minute: Int) {
        val company = offer.getParseObject("companyObj")
        if (company == null) {
            view.onError("")
            return
        }
        // The commission is read from the company, which may still be a bare pointer.
        company.fetchIfNeededInBackground(GetCallback<ParseObject> { fetched: ParseObject?, e: ParseException? ->
            if (e != null || fetched == null) {
                view.onError(e?.localizedMessage ?: "")
                return@GetCallback
            }
            try {
                val cart = ParseObject("Order")
                cart.put("items", DorvetiaUtils.serializeItems(offer)!!)
                cart.put("price", offer.getDouble("price" + AppConfig.getVehicleType().orEmpty().capitalize())
                        + DorvetiaUtils.extraCharge(fetched))
                cart.put("discount", offer.getDouble("discount"))
                cart.put("SPDiscount", offer.getDouble("discountSP"))
                cart.put("commission", fetched.getDouble("commission"))
                cart.put("serviceDuration", offer.getDouble("slots"))
                cart.put("companyObj", fetched)
                cart.put("offerObj", offer)
                cart.put("dayDate", DorvetiaUtils.serverDateFormat().parse(date)!!)
                cart.put("serviceTime", time)
                cart.put("serviceTimeMin", minute)
                AppConfig.getSelectedVehicle()?.let { cart.put("vehicleObj", it) }
                val selectedExtras = DorvetiaUtils.serializeExtras(extras)
                if (selectedExtras.isNotEmpty()) cart.put("extras", selectedExtras)
                view.openCheckout(cart, offer)
            } catch (ex: Exception) {
                view.onError(ex.localizedMessage ?: "")
            }
        })
    }

    // The order with its company, as the order screen needs it.
    fun loadOrder(orderId: String) {
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.include("companyObj")
        query.getInBackground(orderId, GetCallback<ParseObject> { order: ParseObject?, e: ParseException? ->
            if (e == null && order != null) {
                view.onOrderLoaded(order)
            } else {
                view.onError(e?.localizedMessage ?: "")
            }
        })
    }
}
