package com.dorvetia.dorvetia2.business.views.orders

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject

/**
 * The lines of an order that the business screens show: day and hour, package, customer and
 * status. Used by the order rows (list_item_business_order) and the order detail screen.
 */
object OrderSummary {

    fun dateText(order: ParseObject): String {
        val day = order.getDate("dayDate")?.let { DorvetiaUtils.displayDateFormat().format(it) }.orEmpty()
        return day + " " + DorvetiaUtils.formatTime(order.getInt("serviceTime"), order.getInt("serviceTimeMin"))
    }

    /**
     * "(Sedan) Wash": items[0] is the "###" record type###maximumGift###titleEn###detailsEn###titleAr###detailsAr.
     */
    fun packageText(context: Context, order: ParseObject): String {
        val fields = order.getList<String>("items")?.firstOrNull()?.split("###") ?: return ""
        val title = fields.getOrNull(if (AppConfig.getLanguage() == "en") 2 else 4).orEmpty()
        val typeId = DorvetiaUtils.getResourceId(context, fields[0], "string", context.packageName)
        return if (typeId != 0) "(" + context.getString(typeId) + ") " + title else title
    }

    // The customer's name and phone; an order booked by phone has only mobileNumber.
    fun customerText(order: ParseObject): String {
        val user = order.getParseUser("userObj")
        if (user != null && user.isDataAvailable) {
            return listOfNotNull(user.getString("fullName"), user.getString("phone")).joinToString(", ")
        }
        return order.getString("mobileNumber").orEmpty()
    }

    fun statusText(context: Context, order: ParseObject): String = when (order.getString("status")) {
        "confirmed" -> context.getString(R.string.confirmed)
        "delivered" -> context.getString(R.string.delivered)
        "canceled" -> context.getString(R.string.cancelled)
        else -> order.getString("status").orEmpty()
    }

    // Fills a list_item_business_order row.
    fun bind(itemView: View, order: ParseObject) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.textViewOrderDate).text = dateText(order)
        itemView.findViewById<TextView>(R.id.textViewOrderPackage).text = packageText(context, order)
        itemView.findViewById<TextView>(R.id.textViewOrderCustomer).text = customerText(order)
        itemView.findViewById<TextView>(R.id.textViewOrderStatus).text = statusText(context, order)
    }
}
