package com.dorvetia.dorvetia2.business.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.Backend
import com.dorvetia.dorvetia2.idleUntil
import com.dorvetia.dorvetia2.utils.AppConfig
import com.parse.ParseObject
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Signs up the owner of a new active company, which the dashboard has made the app's company. */
fun owner(vararg fields: Pair<String, Any?>): ParseObject {
    val company = Backend.save("Company", "name" to "Wash Co", "status" to "active", "country" to "kw", *fields)
    Backend.user("userType" to "b", "companyObj" to company, "fullName" to "Owner")
    AppConfig.companyHolder.company = company
    return company
}

fun unique(prefix: String) = prefix + System.nanoTime()

/** Waits until the screen's list has an adapter and no progress dialog shows. */
fun loaded(list: RecyclerView) = idleUntil { list.adapter != null && ShadowDialog.getLatestDialog()?.isShowing != true }

/** The text view showing text in the list, scrolled into view. */
fun RecyclerView.rowWith(text: String): TextView {
    var i = 0
    while (true) {
        scrollToPosition(i)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        (0 until childCount).firstNotNullOfOrNull { textIn(getChildAt(it), text) }?.let { return it }
        check(i < adapter!!.itemCount - 1) { "no row $text" }
        i = minOf(i + maxOf(childCount - 1, 1), adapter!!.itemCount - 1)
    }
}

private fun textIn(view: View, text: String): TextView? = (view as? TextView)?.takeIf { it.text.toString() == text }
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { textIn(group.getChildAt(it), text) } }

/** The list's row at position once laid out. */
fun RecyclerView.row(position: Int): View {
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Taps the toolbar's menu item, which must be shown. */
fun Activity.tapMenu(toolbar: Int, item: Int) {
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    val menu = findViewById<Toolbar>(toolbar).menu
    assertTrue(menu.findItem(item).isVisible)
    menu.performIdentifierAction(item, 0)
}

/** Taps the positive button of the confirmation dialog on screen. */
fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
