/*
 * Asks every server reached through an adapter using this interceptor for gzip or deflate
 * responses.
 */
package com.calvilia.acbxt.net;

import retrofit.RequestInterceptor;

public class ApiInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Accept-Encoding", "gzip, deflate");
    }

}
