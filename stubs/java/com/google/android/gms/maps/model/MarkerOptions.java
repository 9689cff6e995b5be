// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latlng) {
        // Accepts null; Google Maps throws for a null position.
        position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
