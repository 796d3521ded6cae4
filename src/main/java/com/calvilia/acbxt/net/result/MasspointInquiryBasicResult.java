/*
 * Gson model for a track query: start and end Masspoint objects, a list of stop points and a list
 * of track points. bounds and lines carry no Gson annotations and use the map SDK's LatLngBounds
 * and LatLng types.
 */
package com.calvilia.acbxt.net.result;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MasspointInquiryBasicResult extends HttpResult {
    public static class Masspoint extends Point {
        @Expose
        @SerializedName("start_time")
        public long startTime;
        @Expose
        @SerializedName("end_time")
        public long endTime;
        @Expose
        @SerializedName("idle_time")
        public long idleTime;
        @Expose
        @SerializedName("distance")
        public float distance;
    }

    /**
     * Same shape as TraceInquiryResult.TracePoint but a separate type, so a list of one cannot be
     * assigned to a list of the other.
     */
    public static class TracePoint extends Point {
        public float distance;
    }

    @Expose
    @SerializedName("start")
    public Masspoint startPoint;

    @Expose
    @SerializedName("end")
    public Masspoint endPoint;

    @Expose
    @SerializedName("stop")
    public List<Masspoint> stopPoints;

    @Expose
    @SerializedName("track")
    public List<TracePoint> tracePoints;

    public LatLngBounds bounds;
    public List<LatLng> lines;
}
