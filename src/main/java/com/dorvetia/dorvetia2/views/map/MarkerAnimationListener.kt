/*
 * Moves a marker with a ValueAnimator, setting its position on each frame to the point
 * interpolated between fixed start and end positions at the animated fraction.
 */
package com.dorvetia.dorvetia2.views.map

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

internal class MarkerAnimationListener(
    private val latLngInterpolator: LatLngInterpolator,
    private val startPosition: LatLng,
    private val endPosition: LatLng,
    private val marker: Marker
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        try{
            // Any failure skips only this frame's update.
            marker.position = latLngInterpolator.interpolate(valueAnimator.animatedFraction, startPosition, endPosition)
        } catch (e: Exception){

        }

    }
}
