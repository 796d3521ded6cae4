/*
 * Posts feedback to /feedback: the @Expose fields form the JSON body, and the reply is a plain
 * HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 意见反馈
 */
public class FeedbackRequest extends HttpRequest<HttpResult> {

	/**
	 * The contact fields default to empty strings, so they go out as empty values when left blank.
	 * content has no default and is set by the caller.
	 */
	@Expose
	@SerializedName("contact")
	public String contact = "";

	@Expose
	@SerializedName("mobile")
	public String mobile = "";

	@Expose
	@SerializedName("email")
	public String email = "";

	@Expose
	@SerializedName("content")
	public String content;
	
	@Expose
	@SerializedName("category")
	public int category = 2;

	public FeedbackRequest(Context context) {
		super(context);
	}

	@Override
	protected HttpResult onApi() throws Exception {
		return YdwsApiManager.getApi(context).feedback(this);
	}

}
