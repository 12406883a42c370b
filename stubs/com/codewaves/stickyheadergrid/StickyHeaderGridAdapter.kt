// Stand-in for com.codewaves.stickyheadergrid.StickyHeaderGridAdapter (sticky-header-grid library,
// not on Maven Central): a RecyclerView adapter made of sections, each a header followed by its
// items. Subclasses give the counts and create and bind header and item holders; the adapter maps
// them to flat list positions. Header view types and item view types are separate ranges (each
// 0 or more).
package com.codewaves.stickyheadergrid

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class StickyHeaderGridAdapter : RecyclerView.Adapter<StickyHeaderGridAdapter.ViewHolder>() {

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun isHeader(): Boolean = false
    }

    open class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        override fun isHeader(): Boolean = true
    }

    open class ItemViewHolder(itemView: View) : ViewHolder(itemView)

    abstract fun getSectionCount(): Int

    abstract fun getSectionItemCount(section: Int): Int

    abstract fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder

    abstract fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder

    abstract fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder, section: Int)

    abstract fun onBindItemViewHolder(viewHolder: ItemViewHolder, section: Int, offset: Int)

    open fun getSectionHeaderViewType(section: Int): Int = 0

    open fun getSectionItemViewType(section: Int, offset: Int): Int = 0

    final override fun getItemCount(): Int =
        (0 until getSectionCount()).sumOf { getSectionItemCount(it) + 1 }

    /** The section of an adapter position. */
    fun getAdapterPositionSection(position: Int): Int = locate(position).first

    /** The item index inside its section of an adapter position; -1 for the header. */
    fun getItemSectionOffset(section: Int, position: Int): Int = position - getSectionHeaderPosition(section) - 1

    /** The adapter position of a section's header. */
    private fun getSectionHeaderPosition(section: Int): Int =
        (0 until section).sumOf { getSectionItemCount(it) + 1 }

    private fun getSectionItemPosition(section: Int, offset: Int): Int = getSectionHeaderPosition(section) + 1 + offset

    internal fun isHeaderPosition(position: Int): Boolean = locate(position).second < 0

    final override fun getItemViewType(position: Int): Int {
        val (section, offset) = locate(position)
        return if (offset < 0) getSectionHeaderViewType(section) * 2 else getSectionItemViewType(section, offset) * 2 + 1
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        if (viewType % 2 == 0) onCreateHeaderViewHolder(parent, viewType / 2)
        else onCreateItemViewHolder(parent, viewType / 2)

    final override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (section, offset) = locate(position)
        if (offset < 0) onBindHeaderViewHolder(holder as HeaderViewHolder, section)
        else onBindItemViewHolder(holder as ItemViewHolder, section, offset)
    }

    fun notifyAllSectionsDataSetChanged() = notifyDataSetChanged()

    fun notifySectionDataSetChanged(section: Int) =
        notifyItemRangeChanged(getSectionHeaderPosition(section), getSectionItemCount(section) + 1)

    fun notifySectionHeaderChanged(section: Int) = notifyItemChanged(getSectionHeaderPosition(section))

    fun notifySectionItemChanged(section: Int, offset: Int) = notifyItemChanged(getSectionItemPosition(section, offset))

    /** (section, offset in section; -1 = the header) of an adapter position. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        for (section in 0 until getSectionCount()) {
            val size = getSectionItemCount(section) + 1
            if (position < start + size) return section to position - start - 1
            start += size
        }
        throw IndexOutOfBoundsException("No section holds position $position")
    }
}
