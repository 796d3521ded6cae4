/*
 * Gson model for a per-day query whose "res" array becomes MasspointDay points, each a Point with
 * an added float distance.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MasspointInquiryDayResult extends HttpResult {
    public static class MasspointDay extends Point {
        @Expose
        @SerializedName("distance")
        public float distance;
    }

    @Expose
    @SerializedName("res")
    public List<MasspointDay> resPoints;
}
