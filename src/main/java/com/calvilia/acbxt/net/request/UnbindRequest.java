/*
 * Unbinds a terminal by passing this object to unbind, sending tmobile and flag as the body, and
 * returns the generic HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** 终端解除绑定 */
public class UnbindRequest extends HttpRequest<HttpResult> {

    @Expose @SerializedName("tmobile") public String tmobile;
    /**
     * Has no initializer, so it is sent as 0 unless the caller sets it.
     */
    @Expose @SerializedName("flag") public int flag;

    public UnbindRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).unbind(this);
    }
}
