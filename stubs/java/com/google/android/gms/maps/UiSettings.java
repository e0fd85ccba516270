// Stand-in for the Google Maps SDK: the map's gesture switch. See GoogleMap.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
