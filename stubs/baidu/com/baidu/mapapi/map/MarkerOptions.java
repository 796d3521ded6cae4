// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions. Not the SDK: nothing is
// drawn, so the anchor, z-index and extra info are not kept.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Point of the icon placed on the position, as fractions of its width and height. */
    public MarkerOptions anchor(float anchorX, float anchorY) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        return this;
    }

    @Override
    Overlay createOverlay() {
        Marker marker = new Marker();
        marker.position = position;
        marker.icon = icon;
        marker.visible = visible;
        return marker;
    }
}
