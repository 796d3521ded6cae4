// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Polyline: a line through two or more points.
// Not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    List<LatLng> points;

    /** Like the SDK, a line needs at least two points; fewer throw IllegalArgumentException. */
    public void setPoints(List<LatLng> points) {
        this.points = copyPoints(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    static List<LatLng> copyPoints(List<LatLng> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("points count can not less than 2");
        }
        return new ArrayList<LatLng>(points);
    }
}
