// Stand-in for the T map SDK: a line through points, whose length is measured along the earth.
package com.skt.Tmap;

import java.util.ArrayList;
import java.util.List;

public class TMapPolyLine {
    private final List<TMapPoint> points = new ArrayList<TMapPoint>();

    public void addLinePoint(TMapPoint point) {
        points.add(point);
    }

    /** The length in metres: great-circle distances between consecutive points, added up. */
    public double getDistance() {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            TMapPoint a = points.get(i - 1), b = points.get(i);
            double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
            double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                    * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
            metres += 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        }
        return metres;
    }
}
