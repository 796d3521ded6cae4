/*
 * Queries mileage for the terminal identified by tid and returns the MileageInquiryResult
 * unchanged, without an onParse step.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.MileageInquiryResult;

public class MileageInquiryRequest extends HttpRequest<MileageInquiryResult> {

    /**
     * Set this before running; it is the only argument passed to mileageInquiry.
     */
    public String tid;

    public MileageInquiryRequest(Context context) {
        super(context);
    }

    @Override
    protected MileageInquiryResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).mileageInquiry(tid);
    }
}
