// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions: how a map is shown.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    /**
     * Only maxZoomPreference affects this stub's map; the rest are just stored.
     */
    private boolean liteMode;
    private boolean mapToolbarEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean zoomControlsEnabled;
    float maxZoomPreference = Float.MAX_VALUE;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions maxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        return this;
    }
}
