// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate: a change of map status
// that BaiduMap.setMapStatus / animateMapStatus apply at once. Not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    /** Part of the view's width and height a fitted LatLngBounds may fill (a margin around it). */
    private static final double BOUNDS_FILL = 0.8;

    private final MapStatus status;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLng target, Float zoom, LatLngBounds bounds) {
        this.status = status;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The status after this update, for a map of the given size in pixels. */
    MapStatus apply(MapStatus current, int width, int height) {
        if (status != null) {
            return status;
        }
        MapStatus.Builder builder = new MapStatus.Builder(current);
        if (bounds != null) {
            // Centre on the box and take the largest zoom at which it fits the view with a margin.
            double dx = Projection.mercatorX(bounds.northeast.longitude)
                    - Projection.mercatorX(bounds.southwest.longitude);
            double dy = Projection.mercatorY(bounds.northeast.latitude)
                    - Projection.mercatorY(bounds.southwest.latitude);
            double metresPerPixel = Math.max(dx / (width * BOUNDS_FILL), dy / (height * BOUNDS_FILL));
            float fitZoom = metresPerPixel > 0
                    ? (float) Projection.zoomFor(metresPerPixel) : BaiduMap.MAX_ZOOM;
            builder.target(bounds.getCenter()).zoom(fitZoom);
        } else {
            builder.target(target);
            if (zoom != null) {
                builder.zoom(zoom);
            }
        }
        return builder.build();
    }
}
