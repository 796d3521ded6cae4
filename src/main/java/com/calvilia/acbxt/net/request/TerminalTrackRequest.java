/*
 * Sends a terminalTrack request for terminal tid by passing this object, so tid and flag form the
 * body, and returns the generic HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TerminalTrackRequest extends HttpRequest<HttpResult> {

    @Expose @SerializedName("tid") public String tid;
    /**
     * Starts at 1, while the flag in TerminalLocateRequest starts at 0.
     */
    @Expose @SerializedName("flag") public int flag = 1;

    public TerminalTrackRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).terminalTrack(this);
    }
}
