/*
 * Gson model whose "res" array becomes Preferential entries, each with begintime and endtime
 * mapped to from and to, a title and a url; the class does not extend HttpResult.
 */
package com.calvilia.acbxt.net.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PreferentialResult {
    public static class Preferential {
        @Expose
        @SerializedName("begintime")
        public long from;
        @Expose
        @SerializedName("endtime")
        public long to;
        @Expose
        @SerializedName("title")
        public String title;
        @Expose
        @SerializedName("url")
        public String url;
    }

    @Expose
    @SerializedName("res")
    public List<Preferential> preferentials;
}
