// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (map tiles need Play services,
// not reachable here): keeps its markers and camera; a tap on the map's view taps its first marker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final GoogleMapOptions options;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(GoogleMapOptions options) {
        this.options = options;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = new Marker(markerOptions);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        // Jumps to the target at once, unlike Google Maps, which animates.
        cameraZoom = Math.min(update.zoom, options.maxZoomPreference);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    void tocca() {
        if (onMarkerClickListener != null && !markers.isEmpty()) {
            // The returned boolean is ignored; Google Maps runs its default behaviour when it is
            // false.
            onMarkerClickListener.onMarkerClick(markers.get(0));
        }
    }
}
