/*
 * Submits the mobile number and received captcha for password recovery, posting to /password or
 * /password/corp depending on type.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 忘记密码提交
 */
public class ForgetPasswordRequest extends HttpRequest<HttpResult> {

	public static int TYPE_NORMAL = 0x100;
	public static int TYPE_ENTERPRISE = 0x200;

	@Expose
	@SerializedName("mobile")
	public String mobile;
	
	@Expose
	@SerializedName("captcha")
	public String captcha;

	public int type = TYPE_NORMAL;

	public ForgetPasswordRequest(Context context) {
		super(context);
	}

	@Override
	protected HttpResult onApi() throws Exception {
		// Any value other than TYPE_NORMAL, not just TYPE_ENTERPRISE, goes to the /corp path.
		return type == TYPE_NORMAL ? YdwsApiManager.getApi(context).forgetPassword(this)
				: YdwsApiManager.getApi(context).forgetPasswordEnterprise(this);
	}

}
