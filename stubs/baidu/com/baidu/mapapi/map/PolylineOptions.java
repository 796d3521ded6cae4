// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.PolylineOptions. Not the SDK: nothing is
// drawn, so the colour and z-index are not kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private boolean visible = true;

    /** At least two points, as for Polyline.setPoints. */
    public PolylineOptions points(List<LatLng> points) {
        this.points = Polyline.copyPoints(points);
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay createOverlay() {
        Polyline polyline = new Polyline();
        polyline.points = points;
        polyline.visible = visible;
        return polyline;
    }
}
