// Part of the Google Maps stand-in (see GoogleMap.java): the map's view. Draws a plain background,
// the polygons and the markers around the camera, and the shown info window; a drag moves the
// camera, a tap is a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

final class MapCanvas extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float lastX, lastY;
    private boolean dragging;
    private View infoWindow;

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.canvas = this;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    void redraw() {
        placeInfoWindow();
        invalidate();
    }

    /** Asks the adapter for the shown marker's window, as the real map does when it is shown. */
    void showInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
        Marker marker = map.infoWindowMarker;
        if (marker != null) {
            GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
            View view = adapter == null ? null : adapter.getInfoWindow(marker);
            if (view == null && adapter != null) view = adapter.getInfoContents(marker);
            if (view == null) {
                TextView title = new TextView(getContext());
                title.setText(marker.getTitle());
                view = title;
            }
            // Every returned view is painted white, replacing any background a getInfoWindow view
            // sets, while the real map uses that view as drawn and puts only getInfoContents
            // inside its default frame.
            view.setBackgroundColor(Color.WHITE);
            infoWindow = view;
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        redraw();
    }

    private void placeInfoWindow() {
        if (infoWindow == null || map.infoWindowMarker == null) return;
        PointF at = map.toScreen(map.infoWindowMarker.getPosition());
        infoWindow.setTranslationX(at.x - infoWindow.getWidth() / 2f);
        infoWindow.setTranslationY(at.y - infoWindow.getHeight() - 48 * map.density());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID
                ? Color.rgb(60, 80, 60) : Color.rgb(236, 234, 228));
        for (Polygon polygon : map.polygons) {
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                PointF at = map.toScreen(point);
                if (path.isEmpty()) path.moveTo(at.x, at.y);
                else path.lineTo(at.x, at.y);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            // Fill alpha is capped at 90, so a more opaque fill colour draws lighter than on the
            // real map.
            paint.setAlpha(Math.min(paint.getAlpha(), 90));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(polygon.getStrokeColor());
            paint.setStrokeWidth(polygon.getStrokeWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            PointF at = map.toScreen(marker.getPosition());
            if (marker.getIconBitmap() == null) {
                paint.setColor(Color.RED);
                canvas.drawCircle(at.x, at.y, 8 * map.density(), paint);
                continue;
            }
            canvas.save();
            canvas.rotate(marker.getRotation(), at.x, at.y);
            canvas.drawBitmap(marker.getIconBitmap(), at.x - marker.getAnchorU() * marker.getIconBitmap().getWidth(),
                    at.y - marker.getAnchorV() * marker.getIconBitmap().getHeight(), null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag and a tap are handled; the real map also zooms by pinch and
        // double tap by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    map.panBy(dx, dy);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.cameraIdle();
                else map.click(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
