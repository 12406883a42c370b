// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, see LatLng.java). The map
// that made it (the Owner) redraws it when it changes and shows its info window.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {

    /** The map side of a marker. */
    public interface Owner {
        void changed();

        void setInfoWindowShown(Marker marker, boolean shown);

        boolean isInfoWindowShown(Marker marker);

        void remove(Marker marker);
    }

    private final Owner owner;
    private final MarkerOptions options;
    private LatLng position;
    private float rotation;
    private String title;

    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        owner.changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.changed();
    }

    public void showInfoWindow() {
        owner.setInfoWindowShown(this, true);
    }

    public void hideInfoWindow() {
        owner.setInfoWindowShown(this, false);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        owner.remove(this);
    }

    /** The image drawn for the marker; null draws a plain pin. */
    public Bitmap getIconBitmap() {
        return options.getIcon() == null ? null : options.getIcon().bitmap;
    }

    public float getAnchorU() {
        return options.getAnchorU();
    }

    public float getAnchorV() {
        return options.getAnchorV();
    }
}
