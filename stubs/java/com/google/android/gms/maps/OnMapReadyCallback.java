// Stand-in for the Google Maps SDK (com.google.android.gms.maps), a map renderer and service that
// can't run here: only the members the app calls. See GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
