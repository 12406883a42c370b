// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK, see GoogleMap.java).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((camera, width, height, density) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        // Tilt and bearing are reset to 0, whereas the real update moves only the target and keeps
        // zoom, tilt and bearing.
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, camera.zoom, 0, 0));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, zoom, 0, 0));
    }

    /**
     * Centres the bounds and zooms so they fit inside the map less padding on each side. Before
     * the map has a size the zoom is kept.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Where this keeps the zoom before the map has a size, the real update throws
        // IllegalStateException.
        return new CameraUpdate((camera, width, height, density) -> {
            double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
            double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
            float zoom = camera.zoom;
            if (width > 2 * padding && height > 2 * padding && (spanLat > 0 || spanLng > 0)) {
                double degreesPerPixel = Math.max(spanLng / (width - 2 * padding), spanLat / (height - 2 * padding));
                zoom = (float) Math.min(21, Math.log(1 / (degreesPerPixel * GoogleMap.pixelsPerDegree(0, density))) / Math.log(2));
            }
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}
