/*
 * Asks terminalLocate to locate terminal tid by passing this object, so tid and locate_flag form
 * the body; only a generic HttpResult comes back.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TerminalLocateRequest extends HttpRequest<HttpResult> {

    @Expose @SerializedName("tid") public String tid;
    /**
     * Starts at 0 and is sent as locate_flag; callers set it before running to send a different
     * flag.
     */
    @Expose @SerializedName("locate_flag") public int flag = 0;

    public TerminalLocateRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).terminalLocate(this);
    }
}
