/*
 * Gson model whose "res" array is parsed into Res entries; each Res extends HttpResult too, so
 * every entry carries the inherited fields beside its tid.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccResult extends HttpResult {
    @Expose
    @SerializedName("res")
    public List<Res> ress;

    public static class Res extends HttpResult {
        @Expose
        @SerializedName("tid")
        public String tid;
    }
}
