// Stand-in for the T map SDK's route service, which can't be reached here: the path it finds runs
// straight from the start to the end point, for every kind of path.
package com.skt.Tmap;

public class TMapData {
    public enum TMapPathType {
        CAR_PATH, PEDESTRIAN_PATH
    }

    public TMapPolyLine findPathDataWithType(TMapPathType type, TMapPoint start, TMapPoint end) {
        TMapPolyLine path = new TMapPolyLine();
        path.addLinePoint(start);
        path.addLinePoint(end);
        return path;
    }
}
