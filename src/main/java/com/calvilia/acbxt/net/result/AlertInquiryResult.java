/*
 * Gson model for an alert query reply: the top-level pagecnt int and the "events" array, whose
 * entries become Alert objects that add category and pbat to the fields inherited from Point.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlertInquiryResult extends HttpResult {
    public static class Alert extends Point {
        @Expose
        @SerializedName("category")
        public int category;
        @Expose
        @SerializedName("pbat")
        public String pbat;
    }

    @Expose
    @SerializedName("pagecnt")
    public int pagecnt;

    @Expose
    @SerializedName("events")
    public List<Alert> alerts;
}
