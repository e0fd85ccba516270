// Stand-in for the T map SDK's map view, a renderer that can't run here: a plain view that keeps
// the settings, points and paths it is given, and the tile arithmetic DraggingAnimateThread reads.
package com.skt.Tmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TMapView extends View {

    /** Web Mercator tile numbers, fractional, of a point at a zoom. */
    public static class MapUtils {
        public double getTileNumberX(int zoom, double longitude, double latitude) {
            return (longitude + 180) / 360 * (1 << zoom);
        }

        public double getTileNumberY(int zoom, double longitude, double latitude) {
            double lat = Math.toRadians(latitude);
            return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom);
        }
    }

    /** The tile source; its vertical index grows southwards. */
    public static class TileMap {
        public int getVIndexOrder() {
            return 1;
        }
    }

    public MapUtils mapUtils = new MapUtils();
    public TileMap map = new TileMap();

    private final List<TMapPolyLine> paths = new ArrayList<TMapPolyLine>();
    private int zoom = 15;

    public TMapView(Context context) {
        super(context);
    }

    public void setSKTMapApiKey(String key) {
    }

    public void setZoomLevel(int zoomLevel) {
        zoom = zoomLevel;
    }

    public int getZoom() {
        return zoom;
    }

    public void setTrackingMode(boolean tracking) {
    }

    public void setTMapPathIcon(Bitmap start, Bitmap end) {
    }

    /**
     * Keeps nothing; the SDK recentres the map here, longitude first as in this signature.
     */
    public void setCenterPoint(double longitude, double latitude) {
    }

    public void setLocationPoint(double longitude, double latitude) {
    }

    public void addTMapPath(TMapPolyLine path) {
        paths.add(path);
    }

    public List<TMapPolyLine> getPaths() {
        return paths;
    }
}
