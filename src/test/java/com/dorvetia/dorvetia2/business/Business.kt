package com.dorvetia.dorvetia2.business

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.parse.ParseObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.Date
import java.util.concurrent.TimeUnit

/** Signs up the owner ("b") of a new active company, as the splash routes it; returns the company. */
fun businessOwner(vararg fields: Pair<String, Any?>): ParseObject {
    val company = Backend.save("Company", "name" to "Wash Co", "nameAr" to "مغسلة", "status" to "active",
        "country" to "kw", "isActive" to true, "commission" to 0.2, *fields)
    Backend.user("userType" to "b", "companyObj" to company, "fullName" to "Owner")
    AppPreferences(RuntimeEnvironment.getApplication()).putString(AppConfig.PrefKeys.companyStatusKey(), "active")
    // the running app's company (kept by the dashboard) is this owner's again
    AppConfig.companyHolder.company = null
    return company
}

/** Midnight of today plus offset days. */
fun day(offset: Int): Date = TimeSlotStore.dayAfter(Date(), offset)

/** A confirmed sedan order of the company at the day and hour. */
fun order(company: ParseObject, day: Date, hour: Int, vararg fields: Pair<String, Any?>): ParseObject =
    Backend.save("Order", "companyObj" to company, "dayDate" to day, "serviceTime" to hour, "status" to "confirmed",
        "items" to listOf("sedan###10.0###Wash###Outside###غسيل###خارجي"), "price" to 10.0, *fields)

/** The list's row at position once laid out (the looper's clock runs the layout passes). */
fun row(list: RecyclerView, position: Int): View? {
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    return list.findViewHolderForAdapterPosition(position)?.itemView
}

fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

fun text(activity: android.app.Activity, id: Int): String = text(activity.window.decorView, id)

/** The first EditText in the view's tree (the dialogs here build theirs in code). */
fun editTextIn(view: View): android.widget.EditText? = view as? android.widget.EditText
    ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editTextIn(group.getChildAt(it)) } }
