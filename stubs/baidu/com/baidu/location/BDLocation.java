// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix delivered by
// LocationClient. Not the SDK.
package com.baidu.location;

public class BDLocation {
    /** A fix from the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** A fix from any other provider (network, passive...). */
    public static final int TypeNetWorkLocation = 161;
    /** An offline fix; the stand-in never gives one. */
    public static final int TypeOffLineLocation = 66;

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int locType;

    BDLocation(double latitude, double longitude, float radius, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }
}
