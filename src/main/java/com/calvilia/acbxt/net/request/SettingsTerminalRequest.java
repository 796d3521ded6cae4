/*
 * Updates terminal settings by sending a SettingsInquiryResult.Terminal, the same type a settings
 * inquiry returns, and returns the generic HttpResult.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;

public class SettingsTerminalRequest extends HttpRequest<HttpResult> {

    /**
     * Set this before running; it is handed directly to settingsTerminal as the payload.
     */
    public SettingsInquiryResult.Terminal terminal;

    public SettingsTerminalRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).settingsTerminal(terminal);
    }
}
