// Stand-in for the Google Maps SDK's GoogleMap, a renderer and service that can't run here. It
// draws nothing; it keeps the markers, polylines, camera and map type it is given, and finds the
// marker under a point of the map's view (Web Mercator around the camera's target) for a tap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    /**
     * Moves at once, unlike the SDK's, which animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing, unlike the SDK, whose addPolyline returns a Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /** A tap at (x, y) of a width x height view clicks the nearest marker within 40 pixels. */
    boolean tap(float x, float y, int width, int height) {
        if (!uiSettings.allGesturesEnabled || markerClickListener == null) return false;
        double[] centre = project(target);
        Marker nearest = null;
        double best = 40;
        for (Marker marker : markers) {
            double[] point = project(marker.getPosition());
            double distance = Math.hypot(width / 2.0 + point[0] - centre[0] - x, height / 2.0 + point[1] - centre[1] - y);
            if (distance <= best) {
                best = distance;
                nearest = marker;
            }
        }
        return nearest != null && markerClickListener.onMarkerClick(nearest);
    }

    /** The point's pixel position in the world map at the camera's zoom. */
    double[] project(LatLng point) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[] {(point.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /** Where the point is drawn on a width x height view of the map. */
    public float[] toScreen(LatLng point, int width, int height) {
        double[] centre = project(target);
        double[] at = project(point);
        return new float[] {(float) (width / 2.0 + at[0] - centre[0]), (float) (height / 2.0 + at[1] - centre[1])};
    }
}
