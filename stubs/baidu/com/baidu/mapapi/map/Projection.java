// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Projection. Not the SDK: it projects with
// spherical (web) Mercator, the map's target at the centre of the view, 2^(18 - zoom) Mercator
// metres per pixel, tilt ignored.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private static final double RADIUS = 6378137;

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    /** Pixel position of latLng in the map view (0,0 = its top left corner). */
    public Point toScreenLocation(LatLng latLng) {
        MapStatus status = map.getMapStatus();
        double metresPerPixel = metresPerPixel(status.zoom);
        double x = map.width() / 2.0
                + (mercatorX(latLng.longitude) - mercatorX(status.target.longitude)) / metresPerPixel;
        double y = map.height() / 2.0
                - (mercatorY(latLng.latitude) - mercatorY(status.target.latitude)) / metresPerPixel;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    static double mercatorX(double longitude) {
        return RADIUS * Math.toRadians(longitude);
    }

    static double mercatorY(double latitude) {
        return RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    static double metresPerPixel(float zoom) {
        return Math.pow(2, 18 - zoom);
    }

    static double zoomFor(double metresPerPixel) {
        return 18 - Math.log(metresPerPixel) / Math.log(2);
    }
}
