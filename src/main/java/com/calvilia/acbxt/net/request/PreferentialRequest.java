/*
 * Fetches the preferential data as a PreferentialResult; the request has no fields of its own to
 * fill in.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.PreferentialResult;

public class PreferentialRequest extends HttpRequest<PreferentialResult> {

    public PreferentialRequest(Context context) {
        super(context);
    }

    @Override
    protected PreferentialResult onApi() throws Exception {
        // The argument is fixed at -1L, so callers cannot vary it through this class.
        return YdwsApiManager.getApi(context).preferential(-1L);
    }
}
