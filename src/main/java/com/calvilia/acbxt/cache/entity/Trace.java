/*
 * Gson-mapped pair of a terminal id and a time, read from the track_tid and track_time keys.
 */
package com.calvilia.acbxt.cache.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Trace {
    @Expose
    @SerializedName("track_tid")
    public String tid;
    @Expose
    @SerializedName("track_time")
    public long time;
}
