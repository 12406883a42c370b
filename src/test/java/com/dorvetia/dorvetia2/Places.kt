package com.dorvetia.dorvetia2

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Service areas, addresses and the taps the checkout, map and address tests share. */
object Places {

    /**
     * A new area, a square of 0.02 degrees around (29.30, 48.00), in city (by default a new one of a
     * country the app does not serve, so the area lists of the served ones stay as they are).
     */
    fun area(name: String = "Salmiya", city: ParseObject = city("zz")): ParseObject {
        return Backend.save("Area", "cityObj" to city, "areaNameEn" to name, "areaNameAr" to name, "location" to ParseGeoPoint(29.3, 48.0),
            "polygon" to listOf(listOf(47.99, 29.29), listOf(48.01, 29.29), listOf(48.01, 29.31), listOf(47.99, 29.31)))
    }

    fun city(country: String): ParseObject =
        Backend.save("City", "country" to country, "cityNameEn" to "City${System.nanoTime()}", "cityNameAr" to "مدينة")

    fun address(area: ParseObject, vararg fields: Pair<String, Any?>): ParseObject = Backend.save("Address",
        "userObj" to com.parse.ParseUser.getCurrentUser(), "areaObj" to area, "block" to "4", "street" to "Main", "houseNumber" to "12",
        "location" to ParseGeoPoint(29.301, 48.001), *fields)

    /** The app's selection and cart live in memory for the whole run: every test starts without them. */
    fun clearSelection() {
        AppConfig.setSelectedArea(null)
        AppConfig.setSelectedAddress(null)
        CheckoutActivity.cartList.clear()
        CheckoutActivity.offerList.clear()
    }

    /** A tap after the screens' one-second double-tap guard. */
    fun tap(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
    }

    /** The views of a type in a view tree. */
    fun <T : View> all(root: View, type: Class<T>): List<T> = (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
        (if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), type) } else emptyList())

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The positive button; its click reaches the dialog's listener through the main looper. */
    fun confirm() {
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun pick(row: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(row, null, it), row, 0) }
}
