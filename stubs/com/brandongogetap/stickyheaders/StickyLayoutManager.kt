// Stand-in for com.brandongogetap.stickyheaders.StickyLayoutManager (StickyHeaders library, not on
// Maven Central): a vertical LinearLayoutManager. The rows the StickyHeaderHandler marks as headers
// (StickyHeader) scroll with the list like the other rows: they are not pinned to the top, so
// elevateHeaders() is kept for the API and has nothing to raise.
package com.brandongogetap.stickyheaders

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

open class StickyLayoutManager(context: Context, private val headerHandler: StickyHeaderHandler) :
    LinearLayoutManager(context) {

    private var headersElevated = true

    fun elevateHeaders(elevateHeaders: Boolean) {
        headersElevated = elevateHeaders
    }
}
