/*
 * Sends an ACC change for a list of terminals: the object itself is posted as JSON to /acc, and
 * the reply comes back as an AccResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.AccResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ACC设置
 */
public class AccRequest extends HttpRequest<AccResult> {

	@Expose
	@SerializedName("tids")
	public List<String> tids;

	/**
	 * The ACC state to set, sent as "op_type".
	 */
	@Expose
	@SerializedName("op_type")
	public int status;
	
	public AccRequest(Context context) {
		super(context);
	}

	@Override
	protected AccResult onApi() throws Exception {
		// Blocks on the shared proxy, and this object becomes the request body.
		return YdwsApiManager.getApi(context).accEdit(this);
	}

}
