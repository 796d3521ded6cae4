/*
 * Gson model for a geocoding reply: result.formatted_address lands in address.description, and
 * status is read as an int; the class does not extend HttpResult.
 */
package com.calvilia.acbxt.net.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeocodeResult {
    public class Result {
        @Expose
        @SerializedName("formatted_address")
        public String description;
    }

    @Expose
    @SerializedName("result")
    public Result address;

    @Expose
    public int status;
}
