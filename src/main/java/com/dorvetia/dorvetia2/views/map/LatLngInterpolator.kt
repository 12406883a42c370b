package com.dorvetia.dorvetia2.views.map

import com.google.android.gms.maps.model.LatLng

/**
 * Straight-line interpolation between two positions, for moving a marker.
 */
class LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
        val lat = (b.latitude - a.latitude) * fraction + a.latitude
        val lng = (b.longitude - a.longitude) * fraction + a.longitude
        return LatLng(lat, lng)
    }
}
