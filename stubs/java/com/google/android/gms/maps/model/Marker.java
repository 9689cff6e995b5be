// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.icon;
    }
}
