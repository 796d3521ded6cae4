/*
 * Changes the password by passing this object to resetPassword; only oldPassword and newPassword
 * are exposed, and they are sent under the keys old_password and new_password.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequest extends HttpRequest<HttpResult> {

    @Expose @SerializedName("old_password") public String oldPassword;
    @Expose @SerializedName("new_password") public String newPassword;

    public ResetPasswordRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).resetPassword(this);
    }
}
