/*
 * Sends umobile, tmobile and captcha to registerCaptcha and returns the generic HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;

public class RegisterCaptchaRequest extends HttpRequest<HttpResult> {
    
    public String umobile;
    public String tmobile;
    public String captcha;

    public RegisterCaptchaRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).registerCaptcha(umobile, tmobile, captcha);
    }
}
