/*
 * Location record read and written by Gson through its exposed fields, with coordinates held as
 * longs scaled by 3,600,000 per degree. coordinateConverter derives the map coordinate, lat, lng
 * and the heading string resource from those raw fields, so the getters for them return defaults
 * until it has run. The converter is one static instance shared by every Point.
 */
package com.calvilia.acbxt.cache.entity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.calvilia.acbxt.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 位置点
 */
@SuppressWarnings("ALL")
public class Point implements Cloneable {
    /**
     * Set once to GPS input in the static block; coord and then convert are called as a pair on
     * it.
     */
    private static final CoordinateConverter COORDINATECONVERTER = new CoordinateConverter();

    static {
        COORDINATECONVERTER.from(CoordinateConverter.CoordType.GPS);
    }
    private double lat;
    private double lng;
    private LatLng latLng;
    private int degreeStr;
    @Expose
    @SerializedName("longitude")
    public Long longitude;
    @Expose
    @SerializedName("latitude")
    public Long latitude;
    @Expose
    @SerializedName("name")
    public String address;
    @Expose
    @SerializedName("type")
    public Short type;
    @Expose
    @SerializedName("timestamp")
    public Long timestamp;
    @Expose
    @SerializedName("locate_error")
    public Integer accuracy;
    @Expose
    @SerializedName("degree")
    public Float degree;
    @Expose
    @SerializedName("speed")
    public Float speed;

    /**
     * A point counts as present when either coordinate is non-null and non-zero, so 0,0 or two
     * nulls means no fix.
     */
    public boolean isAvailablePoint() {
        return ((latitude != null && Math.abs(latitude) > 0) ||
                (longitude != null && Math.abs(longitude) > 0));
    }

    public boolean isAvailableAddress() {
        return address != null && address.length() > 0;
    }

    public void coordinateConverter() {
        if (isAvailablePoint()) {
            // Raw units are 1/3,600,000 of a degree: a latitude of 111600000 becomes 31.0 degrees
            // before conversion.
            COORDINATECONVERTER.coord(new LatLng(latitude / 3600000d, longitude / 3600000d));
            latLng = COORDINATECONVERTER.convert();
            lat = latLng.latitude;
            lng = latLng.longitude;
        }
        // Heading is derived only when both speed and degree are present; otherwise degreeStr
        // keeps its previous value.
        if (speed != null && degree != null) {
            degreeStr = getDegreeString(speed, degree);
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getDegreeStr() {
        return degreeStr;
    }

    public long getTimeMillis() {
        // timestamp holds seconds; it must be non-null here, since unboxing null throws.
        return timestamp * 1000;
    }

    /**
     * Bounds in tenths of a degree; entries i and i+1 bracket the range mapped to
     * DEGREEE_RID_ARRAY[i], giving 16 consecutive ranges over 0 to 3550.
     */
    private static int[] DEGREEE_ARRAY = {
            0,
            50, 400,
            500, 850,
            950, 1300,
            1400, 1750,
            1850, 2200,
            2300, 2650,
            2750, 3100,
            3200, 3550
    };

    private static int[] DEGREEE_RID_ARRAY = {
            R.string.degree_01,
            R.string.degree_02, R.string.degree_03,
            R.string.degree_04, R.string.degree_05,
            R.string.degree_06, R.string.degree_07,
            R.string.degree_08, R.string.degree_09,
            R.string.degree_10, R.string.degree_11,
            R.string.degree_12, R.string.degree_13,
            R.string.degree_14, R.string.degree_15,
            R.string.degree_16
    };

    private static int getDegreeString(float speed, float degree) {
        if (speed < 0.01) return R.string.degree_00;
        // Tenths wrap at 3551, so 359.5 gives 3595 % 3551 = 44 and falls in the first range; 92.5
        // gives 925, which lies in [850, 950) and returns degree_05.
        int degreeTenths = ((int) (degree * 10.0)) % 3551;
        for (int i = 0; i < DEGREEE_RID_ARRAY.length; i++) {
            if (DEGREEE_ARRAY[i] <= degreeTenths && degreeTenths < DEGREEE_ARRAY[i + 1]) {
                return DEGREEE_RID_ARRAY[i];
            }
        }
        // Reached for exactly 3550 tenths or for a negative degree, which no range covers.
        return R.string.degree_01;
    }

    @Override
    public Point clone() {
        // super.clone copies fields shallowly, so the copy shares the same LatLng object.
        Point p = null;
        try {
            p = (Point) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }
}
