// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter. Not the SDK: the
// stand-in map draws GPS (WGS-84) coordinates as they are, so the conversion is the identity.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    /** The point given to coord(), unchanged (identity conversion). */
    public LatLng convert() {
        return coord;
    }
}
