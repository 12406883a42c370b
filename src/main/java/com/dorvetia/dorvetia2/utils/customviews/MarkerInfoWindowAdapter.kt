package com.dorvetia.dorvetia2.utils.customviews

import android.content.Context
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Shows a marker's title (an address or "ETA ...") in the map's default info-window frame, on
 * as many lines as it needs.
 */
class MarkerInfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

    // Null keeps the default frame; getInfoContents fills it.
    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View {
        val textView = DorvetiaTextView(context)
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.text = marker.title
        return textView
    }
}
