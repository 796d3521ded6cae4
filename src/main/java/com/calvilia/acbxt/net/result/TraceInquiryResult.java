/*
 * Gson model for a track query: the "track" array becomes TracePoint entries, each a Point plus
 * distance, while bounds and lines hold the map SDK's LatLngBounds and LatLng values and carry no
 * Gson annotations.
 */
package com.calvilia.acbxt.net.result;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TraceInquiryResult extends HttpResult {
    public static class TracePoint extends Point {
        public float distance;
    }

    @Expose
    @SerializedName("track")
    public List<TracePoint> tracePoints;

    public LatLngBounds bounds;
    public List<LatLng> lines;
}
