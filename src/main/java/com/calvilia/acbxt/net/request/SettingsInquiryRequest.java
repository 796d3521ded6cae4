/*
 * Fetches the settings for terminal tid as a SettingsInquiryResult; its nested Message, Profile
 * and Terminal types are the payloads of the three settings-update requests.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;

public class SettingsInquiryRequest extends HttpRequest<SettingsInquiryResult> {

    /**
     * Set this before running; it is passed alone to settingsInquiry.
     */
    public String tid;

    public SettingsInquiryRequest(Context context) {
        super(context);
    }

    @Override
    protected SettingsInquiryResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).settingsInquiry(tid);
    }
}
