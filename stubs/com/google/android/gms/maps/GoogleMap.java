// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, play-services-maps: needs
// Google Play services and Google's map tiles). A plain map without tiles: it keeps the camera, the
// markers and the polygons, draws them (MapCanvas), lets the user drag the map and tap it, and calls
// the listeners as the real map does: camera idle after every camera move, map click on a tap.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    Marker infoWindowMarker;
    InfoWindowAdapter infoWindowAdapter;
    MapCanvas canvas;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void changed() {
            redraw();
        }

        @Override
        public void setInfoWindowShown(Marker marker, boolean shown) {
            if (shown) infoWindowMarker = marker;
            else if (infoWindowMarker == marker) infoWindowMarker = null;
            if (canvas != null) canvas.showInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            setInfoWindowShown(marker, false);
        }
    };

    GoogleMap() {
    }

    /** Screen pixels per degree at a zoom level: 256 dp for the whole world at zoom 0. */
    static double pixelsPerDegree(float zoom, float density) {
        // Latitude is scaled the same as longitude, giving a flat projection; the real map uses
        // Web Mercator, so north–south distances and positions away from the equator differ from
        // it.
        return 256 * Math.pow(2, zoom) / 360 * density;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        int width = canvas == null ? 0 : canvas.getWidth();
        int height = canvas == null ? 0 : canvas.getHeight();
        camera = update.move.apply(camera, width, height, density());
        redraw();
        main.post(this::cameraIdle);
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        redraw();
        return polygon;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is stored: no location dot or button is drawn, and no SecurityException is
        // thrown without location permission, as the real map does.
        myLocationEnabled = enabled;
    }

    // ---- used by MapCanvas

    float density() {
        return canvas == null ? 1f : canvas.getResources().getDisplayMetrics().density;
    }

    PointF toScreen(LatLng point) {
        double scale = pixelsPerDegree(camera.zoom, density());
        return new PointF((float) ((point.longitude - camera.target.longitude) * scale + canvas.getWidth() / 2f),
                (float) ((camera.target.latitude - point.latitude) * scale + canvas.getHeight() / 2f));
    }

    LatLng fromScreen(float x, float y) {
        double scale = pixelsPerDegree(camera.zoom, density());
        return new LatLng(camera.target.latitude - (y - canvas.getHeight() / 2f) / scale,
                camera.target.longitude + (x - canvas.getWidth() / 2f) / scale);
    }

    /** A drag: the map follows the finger. */
    void panBy(float dx, float dy) {
        double scale = pixelsPerDegree(camera.zoom, density());
        camera = new CameraPosition(new LatLng(camera.target.latitude + dy / scale, camera.target.longitude - dx / scale),
                camera.zoom, 0, 0);
        redraw();
    }

    void cameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    void click(float x, float y) {
        if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
    }

    private void redraw() {
        if (canvas != null) canvas.redraw();
    }
}
