/*
 * Registers by passing this whole object to register, so the three exposed fields form the request
 * body, and returns the generic HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;

public class RegisterRequest extends HttpRequest<HttpResult> {

    @Expose public String umobile;
    @Expose public String tmobile;
    @Expose public String captcha;

    public RegisterRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).register(this);
    }
}
