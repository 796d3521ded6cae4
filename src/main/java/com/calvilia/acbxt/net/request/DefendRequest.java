/*
 * Posts a terminal id and a manual status to /defend as a JSON body and returns the generic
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
 * 设防
 */
public class DefendRequest extends HttpRequest<HttpResult> {

	/**
	 * Sent as tid: a single id, unlike the tids list that AccRequest sends.
	 */
	@Expose
	@SerializedName("tid")
	public String tid;

	/**
	 * Sent as "mannual_status".
	 */
	@Expose
	@SerializedName("mannual_status")
	public int mannualStatus;

	public DefendRequest(Context context) {
		super(context);
	}

	@Override
	protected HttpResult onApi() throws Exception {
		return YdwsApiManager.getApi(context).defend(this);
	}

}
