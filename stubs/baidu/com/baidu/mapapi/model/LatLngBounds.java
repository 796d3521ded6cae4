// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLngBounds: the smallest latitude /
// longitude box holding every point given to its Builder. Not the SDK.
package com.baidu.mapapi.model;

public final class LatLngBounds {
    /** North-east corner (largest latitude and longitude); null when no point was included. */
    public final LatLng northeast;
    /** South-west corner (smallest latitude and longitude); null when no point was included. */
    public final LatLng southwest;

    LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    /** The middle of the box: the mean of its latitudes and the mean of its longitudes. */
    public LatLng getCenter() {
        return new LatLng((northeast.latitude + southwest.latitude) / 2,
                (northeast.longitude + southwest.longitude) / 2);
    }

    public static final class Builder {
        private boolean empty = true;
        private double north;
        private double south;
        private double east;
        private double west;

        public Builder include(LatLng point) {
            if (empty) {
                north = south = point.latitude;
                east = west = point.longitude;
                empty = false;
            } else {
                north = Math.max(north, point.latitude);
                south = Math.min(south, point.latitude);
                east = Math.max(east, point.longitude);
                west = Math.min(west, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                return new LatLngBounds(null, null);
            }
            return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
        }
    }
}
