// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory. Not the SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    /** Moves the centre to latLng; zoom and tilt are kept. */
    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(null, latLng, null, null);
    }

    /** Moves the centre to latLng and sets the zoom; tilt is kept. */
    public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new MapStatusUpdate(null, latLng, zoom, null);
    }

    /** Centres on the bounds and zooms so that they fit the map view; tilt is kept. */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return new MapStatusUpdate(null, null, null, bounds);
    }

    /** Replaces the whole status. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status, null, null, null);
    }
}
