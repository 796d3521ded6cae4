// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus: the map's centre, zoom level and
// tilt (overlook, 0 = flat, negative = tilted). Not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;

    MapStatus(LatLng target, float zoom, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }

    public static final class Builder {
        // Defaults when nothing is set: Beijing, zoom 12, flat.
        private LatLng target = new LatLng(39.915, 116.404);
        private float zoom = 12;
        private float overlook = 0;

        public Builder() {
        }

        public Builder(MapStatus status) {
            target = status.target;
            zoom = status.zoom;
            overlook = status.overlook;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, overlook);
        }
    }
}
