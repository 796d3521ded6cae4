/*
 * Calls /checkupdate with the category query fixed at 1 and returns the parsed CheckUpdateResult;
 * the request has no fields of its own.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.CheckUpdateResult;

/**
 * 检查更新
 */
public class CheckUpdateRequest extends HttpRequest<CheckUpdateResult> {

	public CheckUpdateRequest(Context context) {
		super(context);
	}

	@Override
	protected CheckUpdateResult onApi() throws Exception {
		return YdwsApiManager.getApi(context).checkUpdate(1);
	}

}
