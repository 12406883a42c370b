package com.dorvetia.dorvetia2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper for a moment of its clock, so posted work and layout passes happen. */
fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/** The shown text view of the window whose text contains [text], or null. */
fun View.textView(text: String): TextView? =
    allViews().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.contains(text) }

fun Activity.textView(text: String): TextView? = window.decorView.textView(text)

/**
 * Scrolls the activity's list [listId] row by row until a row shows [text] (the shared backend holds
 * every test's categories); false when none does.
 */
fun Activity.scrollTo(listId: Int, text: String): Boolean {
    val list = findViewById<RecyclerView>(listId)
    for (position in 0 until (list.adapter?.itemCount ?: 0)) {
        if (textView(text) != null) return true
        list.scrollToPosition(position)
        settle()
    }
    return textView(text) != null
}

/** The same tap and wait the user makes: click the view showing [text], then let callbacks arrive. */
fun Activity.tap(text: String) {
    settle()
    checkNotNull(textView(text)) { "no view shows \"$text\"" }.performClick()
    settle()
}

/** A shop on the backend: an active company of Kuwait with its offers, in categories of its own. */
object Shop {
    fun unique(tag: String) = tag + System.nanoTime()

    fun company(vararg fields: Pair<String, Any?>): ParseObject =
        Backend.save("Company", "name" to unique("Co"), "status" to "active", "country" to "kw", "commission" to 0.2, *fields)

    fun category(vararg fields: Pair<String, Any?>): ParseObject =
        Backend.save("ServiceCategory", "titleEn" to unique("Cat"), *fields)

    fun offer(company: ParseObject, category: ParseObject, vararg fields: Pair<String, Any?>): ParseObject =
        Backend.save("Offer", "companyObj" to company, "ServiceCategoryObj" to category, "title" to unique("Wash"), *fields)
}
