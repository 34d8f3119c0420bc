// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap; draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    // No info window is drawn by the stand-in.
    public void showInfoWindow() {
    }

    // No dragging without gestures.
    public void setDraggable(boolean draggable) {
    }

    public LatLng getPosition() {
        return position;
    }
}
