/*
 * Base for server responses: HttpRequest treats status 0 as success, and otherwise passes message
 * on as the error.
 */
package com.calvilia.acbxt.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//http response base result
public class HttpResult {

    @Expose
    @SerializedName("status")
    public Integer status;

    @Expose
    @SerializedName("message")
    public String message;

}
