// Stand-in for the Google Maps SDK: a marker's icon. See GoogleMap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
