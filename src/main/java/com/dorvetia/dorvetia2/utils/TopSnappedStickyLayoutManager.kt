package com.dorvetia.dorvetia2.utils

import android.content.Context
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

class TopSnappedStickyLayoutManager(context: Context, headerHandler: StickyHeaderHandler) : StickyLayoutManager(context, headerHandler) {

    /**
     * Scroll so that the item snaps to the top, with no offset
     */
    override fun scrollToPosition(position: Int) {
        // Passing offset 0 pins the item's top edge to the list's top. A plain scrollToPosition
        // only scrolls until the item is visible, so it could stop with the item at the bottom.
        super.scrollToPositionWithOffset(position, 0)
    }
}
