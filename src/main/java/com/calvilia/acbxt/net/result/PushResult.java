/*
 * Gson model that reads the "wspush" object into a LoginResult.Push, the same type and key the
 * login reply uses.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushResult extends HttpResult {

    @Expose
    @SerializedName("wspush")
    public LoginResult.Push res;
}
