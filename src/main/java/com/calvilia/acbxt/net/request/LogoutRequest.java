/*
 * Posts the device id and terminal ids to /logout/android as a JSON body and returns the generic
 * HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 注销
 */
public class LogoutRequest extends HttpRequest<HttpResult> {

	@Expose
	@SerializedName("devid")
	public String devid;
	
	@Expose
	@SerializedName("tids")
	public List<String> tids;

	public LogoutRequest(Context context) {
		super(context);
	}

	@Override
	protected HttpResult onApi() throws Exception {
		// Unlike login, this does not call YdwsApiManager.clean, so the same adapter stays in use.
		return YdwsApiManager.getApi(context).logout(this);
	}
	
}
