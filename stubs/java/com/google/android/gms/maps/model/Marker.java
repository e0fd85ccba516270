// Stand-in for the Google Maps SDK: a marker on the map. See GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }
}
