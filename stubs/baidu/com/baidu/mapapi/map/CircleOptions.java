// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.CircleOptions. Not the SDK: nothing is
// drawn, so only the visibility is kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    private boolean visible = true;

    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(int radius) {
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CircleOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay createOverlay() {
        Circle circle = new Circle();
        circle.visible = visible;
        return circle;
    }
}
