/*
 * Flattens the sort options, categories and service items into one rows list of Header and Option
 * entries, which drives both the RecyclerView and the sticky headers. A tap goes through toggle,
 * which changes sortType or the row's selection list, redraws all rows and reports the whole state
 * to FilterListener. The selection lists are the caller's own objects, so the caller sees each
 * change without a copy.
 */
package com.dorvetia.dorvetia2.views.dashboard.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * The filter screen's list, under three headers: the sort options (one is chosen), the service
 * categories and the service items (any number of each, kept as objectIds in the lists passed in,
 * changed in place). The info icon of a category or an item shows its description.
 */
class FilterAdapter(
    private val categories: ArrayList<ParseObject>,
    private val items: ArrayList<ParseObject>,
    sortOptions: ArrayList<String>,
    private var sortType: String,
    private val selectedCategories: ArrayList<String>,
    private val selectedItems: ArrayList<String>,
    private val listener: FilterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    companion object {
        // The sort values, in the order of the option labels the screen passes.
        val SORT_KEYS = listOf("popularity", "rating", "tracking", "discount", "low_to_high", "high_to_low")

        /**
         * Headers and options use different layouts, chosen by the row's class in getItemViewType.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_OPTION = 1
    }

    /**
     * Header rows implement StickyHeader, which is how the sticky-header handler picks them out of
     * getAdapterData.
     */
    private class Header(val titleRes: Int) : StickyHeader

    // key is the sort value, or the objectId of the category or item (obj).
    private class Option(val key: String, val label: String?, val obj: ParseObject?, val selection: ArrayList<String>?)

    private val rows = ArrayList<Any>()

    /**
     * With six sort labels, two categories and three items, rows holds 14 entries: a header at 0,
     * sort options at 1 to 6, a header at 7, categories at 8 and 9, a header at 10, and items at
     * 11 to 13.
     */
    init {
        /**
         * The language is read once, so titles stay in the language the adapter was built in.
         */
        val english = AppConfig.getLanguage() == "en"
        rows.add(Header(R.string.filter_sort_by))
        /**
         * Labels are paired with SORT_KEYS by index, so more labels than keys would make
         * SORT_KEYS[i] throw.
         */
        sortOptions.forEachIndexed { i, label -> rows.add(Option(SORT_KEYS[i], label, null, null)) }
        rows.add(Header(R.string.filter_categories))
        /**
         * Categories and items carry their selection list, while sort options carry null; this is
         * how toggle and the check state tell them apart.
         */
        categories.forEach { rows.add(Option(it.objectId, it.getString(if (english) "titleEn" else "titleAr"), it, selectedCategories)) }
        rows.add(Header(R.string.filter_items))
        items.forEach { rows.add(Option(it.objectId, it.getString(if (english) "titleEn" else "titleAr"), it, selectedItems)) }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: DorvetiaTextView = itemView.findViewById(R.id.textViewSectionHeader)
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkedTextView: CheckedTextView = itemView.findViewById(R.id.checkedTextViewRow)
        val imageViewInfo: ImageView = itemView.findViewById(R.id.imageViewRowAction)
    }

    override fun getAdapterData(): List<*> = rows

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position] is Header) TYPE_HEADER else TYPE_OPTION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.list_item_section_header, parent, false))
        } else {
            OptionViewHolder(inflater.inflate(R.layout.list_item_check, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (holder is HeaderViewHolder) {
            holder.textViewTitle.setText((row as Header).titleRes)
            return
        }
        holder as OptionViewHolder
        val option = row as Option
        holder.checkedTextView.text = option.label
        // A category or item row is checked when its objectId is in its list. A sort row has a
        // null selection and is checked when its key equals sortType, so with sortType "rating"
        // only that sort row is checked.
        holder.checkedTextView.isChecked = option.selection?.contains(option.key) ?: (option.key == sortType)
        holder.checkedTextView.setOnClickListener { toggle(option) }
        // Categories and items have a description to show; sort options have none.
        holder.imageViewInfo.visibility = if (option.obj != null) View.VISIBLE else View.GONE
        holder.imageViewInfo.setOnClickListener { listener.showDescription(option.obj!!) }
    }

    /**
     * A sort row replaces sortType, so tapping the chosen one again keeps it chosen. A category or
     * item row moves its objectId in or out of its list.
     */
    private fun toggle(option: Option) {
        val selection = option.selection
        when {
            selection == null -> sortType = option.key
            selection.contains(option.key) -> selection.remove(option.key)
            else -> selection.add(option.key)
        }
        // All rows are redrawn, because choosing a sort option unchecks the previous one elsewhere
        // in the list.
        notifyDataSetChanged()
        listener.onFiltersSelected(sortType, selectedCategories, selectedItems)
    }
}
