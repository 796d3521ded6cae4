// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.PolylineOptions. Not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private int color;
    private boolean visible = true;
    private int zIndex;

    /** At least two points, as for Polyline.setPoints. */
    public PolylineOptions points(List<LatLng> points) {
        this.points = Polyline.copyPoints(points);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Polyline polyline = new Polyline();
        polyline.points = points;
        polyline.color = color;
        polyline.visible = visible;
        polyline.zIndex = zIndex;
        return polyline;
    }
}
