/*
 * Sends the edited mileage record held in the mileage field to mileageEdit and returns the
 * server's generic HttpResult, with no further parsing.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.MileageInquiryResult;

public class MileageEditRequest extends HttpRequest<HttpResult> {

    /**
     * Set this before running; it is handed directly to mileageEdit as the whole payload.
     */
    public MileageInquiryResult.Mileage mileage;

    public MileageEditRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).mileageEdit(mileage);
    }
}
