package com.dorvetia.dorvetia2.business.views.addorder

import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import java.util.Date

/**
 * Books an order for a customer who called the business: the company's offer for a vehicle type,
 * at one hour of one day, paid in cash.
 */
class AddOrderPresenter(private val view: AddOrderServiceView) {

    // The current company's offers that are not deleted, with their service category.
    fun loadServices(vehicleType: String?) {
        val query = ParseQuery.getQuery<ParseObject>("Offer")
        query.whereEqualTo("companyObj", AppConfig.currentCompany())
        query.whereNotEqualTo("isDeleted", true)
        query.include("ServiceCategoryObj")
        query.include("companyObj")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showServices(objects.orEmpty())
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }

    /**
     * Saves a confirmed Order with the same fields as a customer's booking (items record, price,
     * discounts, duration, commission, company, day and hour), the customer's phone in
     * mobileNumber and cash ("cod") as the payment method.
     */
    fun createOrder(vehicleType: String?, service: ParseObject, phone: String, time: Int, dayDate: Date) {
        val type = vehicleType.orEmpty()
        val category = service.getParseObject("ServiceCategoryObj")
        val price = service.getDouble("price" + type.capitalize())
        // The Order "items" record: type###maximumGift###titleEn###detailsEn###titleAr###detailsAr.
        val item = listOf(
            type, price.toString(),
            service.getString("title") ?: category?.getString("titleEn").orEmpty(),
            service.getString("details") ?: category?.getString("detailsEn").orEmpty(),
            service.getString("titleAr") ?: category?.getString("titleAr").orEmpty(),
            service.getString("detailsAr") ?: category?.getString("detailsAr").orEmpty()
        ).joinToString("###")

        val order = ParseObject("Order")
        order.put("items", listOf(item))
        order.put("price", price)
        order.put("discount", service.getDouble("discount"))
        order.put("SPDiscount", service.getDouble("discountSP"))
        order.put("serviceDuration", service.getDouble("slots"))
        order.put("commission", service.getParseObject("companyObj")?.getDouble("commission") ?: 0.0)
        order.put("companyObj", service.getParseObject("companyObj")!!)
        order.put("dayDate", dayDate)
        order.put("serviceTime", time)
        order.put("serviceTimeMin", 0)
        order.put("mobileNumber", phone)
        order.put("paymentMethod", "cod")
        order.put("status", "confirmed")
        order.saveInBackground(SaveCallback { e: ParseException? ->
            if (e == null) {
                view.onOrderCreated(order)
            } else {
                view.showMessage(e.localizedMessage ?: "")
            }
        })
    }
}
