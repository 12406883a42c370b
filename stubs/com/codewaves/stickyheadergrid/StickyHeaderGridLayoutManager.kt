// Stand-in for com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager (sticky-header-grid
// library, not on Maven Central): a vertical grid for a StickyHeaderGridAdapter in which each
// section header takes a whole row and items fill the spanCount columns. Headers scroll with the
// list (they are not pinned to the top).
package com.codewaves.stickyheadergrid

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// GridLayoutManager keeps no reference to the Context; the library's constructor takes none.
open class StickyHeaderGridLayoutManager(spanCount: Int) : GridLayoutManager(null, spanCount) {

    private var adapter: StickyHeaderGridAdapter? = null

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (adapter?.isHeaderPosition(position) == true) this@StickyHeaderGridLayoutManager.spanCount else 1
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        adapter = view.adapter as? StickyHeaderGridAdapter
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        adapter = newAdapter as? StickyHeaderGridAdapter
    }
}
