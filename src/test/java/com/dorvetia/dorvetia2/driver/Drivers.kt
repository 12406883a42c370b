package com.dorvetia.dorvetia2.driver

import android.location.Location
import android.location.LocationManager
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.Places
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** A customer, a company "Shine" and its driver (signed in), and the orders the company gives the driver. */
class Drivers {
    val customer: ParseUser = Backend.user("fullName" to "Sara Ali", "phone" to "50000001")
    val company: ParseObject = Backend.save("Company", "name" to "Shine", "nameAr" to "شاين")
    val driver: ParseUser = Backend.user("fullName" to "Omar Driver", "userType" to "d", "companyObj" to company)

    init {
        Places.clearSelection()
        // Set by the dashboard of an earlier test otherwise.
        AppConfig.companyHolder.company = null
    }

    /** A confirmed order of the customer assigned to the driver, as the driver's order list loads it. */
    fun order(vararg fields: Pair<String, Any?>): ParseObject {
        val saved = Backend.save("Order", "userObj" to customer, "companyObj" to company, "driverObj" to driver,
            "addressObj" to Places.address(Places.area()), "status" to "confirmed", "dayDate" to Date(), "serviceTime" to 10,
            "price" to 5.0, "paymentMethod" to "cod", "mobileNumber" to "+96550000001",
            "items" to listOf("sedan###5.0###Exterior wash###Body and wheels###غسيل خارجي###الهيكل والعجلات"),
            "extras" to listOf("e1###Wax###شمع###1###2.5###0.1"), *fields)
        return ParseQuery.getQuery<ParseObject>("Order").include("userObj").include("companyObj").include("addressObj.areaObj").get(saved.objectId)
    }

    /** Whether the backend recorded a push to the customer starting with text. */
    fun pushed(text: String) = Backend.pushes().map { it.getJSONObject("data") }
        .any { it.optString("userId") == customer.objectId && it.optString("messageEn").startsWith(text) }

    companion object {
        /** The trip document the tracking service keeps for the order (null before its first write). */
        fun trip(order: ParseObject): ParseObject? =
            ParseQuery.getQuery<ParseObject>("trip").whereEqualTo("documentId", order.objectId).find().firstOrNull()

        fun log(order: ParseObject): List<String> = order.fetch<ParseObject>().getList<String>("log").orEmpty()

        /** The device's GPS reports a position on the road north (about 110 m and 2 s per step). */
        fun drive(step: Int) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 29.30 + step * 0.001
                longitude = 48.0
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = step * 2_000_000_000L
            })
        }
    }
}
