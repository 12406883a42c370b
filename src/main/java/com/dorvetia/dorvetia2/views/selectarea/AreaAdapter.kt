/*
 * Feeds a sticky-header RecyclerView from one mixed list: CityHeader items become header rows, and
 * every other item is cast to a ParseObject and bound as an area or a saved address according to
 * its class name. getAdapterData hands the same list to the sticky-header library, which finds the
 * header items in it. Taps on rows go to the AreaSelectionListener, and headers get no click
 * handler.
 */
package com.dorvetia.dorvetia2.views.selectarea

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.models.CityHeader
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * The area list: CityHeader rows (a city, or the saved-addresses title), areas, and saved
 * addresses (Address rows). A tap on an area chooses it; a tap on a saved address confirms it.
 */
class AreaAdapter(
    private val data: ArrayList<Any>,
    private val listener: AreaSelectionListener
) : RecyclerView.Adapter<AreaAdapter.ViewHolder>(), StickyHeaderHandler {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: DorvetiaTextView = itemView.findViewById(R.id.textViewArea)
    }

    override fun getAdapterData(): List<*> = data

    /**
     * Anything that is not a CityHeader counts as a row and is later cast to ParseObject, so the
     * list may hold only these two kinds.
     */
    override fun getItemViewType(position: Int): Int = if (data[position] is CityHeader) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == TYPE_HEADER) R.layout.list_item_area_header else R.layout.list_item_area
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val english = AppConfig.getLanguage() == "en"
        val item = data[position]
        if (item is CityHeader) {
            // The header's own title field wins; without it the city name is shown in English when
            // the language is "en" and in Arabic otherwise.
            holder.textView.text = item.city.getString("title")
                ?: item.city.getString(if (english) "cityNameEn" else "cityNameAr")
            holder.itemView.setOnClickListener(null)
            return
        }
        val row = item as ParseObject
        // Saved addresses and areas share one layout; the class name decides both the text and
        // which listener method a tap calls.
        if (row.className == "Address") {
            holder.textView.text = DorvetiaUtils.formatAddress(row, AppConfig.getLanguage())
            holder.itemView.setOnClickListener { listener.onAreaConfirmed(row) }
        } else {
            holder.textView.text = row.getString(if (english) "areaNameEn" else "areaNameAr")
            holder.itemView.setOnClickListener { listener.onAreaChosen(row) }
        }
    }
}
