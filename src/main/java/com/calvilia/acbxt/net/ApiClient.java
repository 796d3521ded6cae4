/*
 * Each request passes through in two steps: the stored cookies for its URL are added as headers,
 * then the answer's Set-Cookie headers are stored and a gzip or deflate body is read into memory
 * and returned decoded, without its Content-Encoding header.
 */
package com.calvilia.acbxt.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * The HTTP client of every API manager. One cookie session is kept for the whole process, so the
 * session that login sets survives the adapter being rebuilt. Bodies sent gzip or deflate
 * compressed (ApiInterceptor asks for them) are decoded here. Non-2xx answers come back as
 * responses, and Retrofit turns them into errors that carry the status ("403 Forbidden").
 */
public class ApiClient extends UrlConnectionClient {

    /**
     * Static, so all instances share one session; the null store means the manager's default
     * in-memory store.
     */
    private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    @Override
    public Response execute(Request request) throws IOException {
        URI uri = URI.create(request.getUrl());
        List<Header> headers = new ArrayList<Header>(request.getHeaders());
        for (Map.Entry<String, List<String>> entry : cookies.get(uri,
                Collections.<String, List<String>>emptyMap()).entrySet()) {
            for (String value : entry.getValue())
                headers.add(new Header(entry.getKey(), value));
        }
        Response response = super.execute(new Request(request.getMethod(), request.getUrl(),
                headers, request.getBody()));

        Map<String, List<String>> received = new HashMap<String, List<String>>();
        String encoding = null;
        List<Header> kept = new ArrayList<Header>();
        for (Header header : response.getHeaders()) {
            String name = header.getName();
            // Set-Cookie values are grouped under the name as sent, so two cookies under one
            // spelling give one key with a list of two for CookieManager.put to parse.
            if (name != null && name.equalsIgnoreCase("Set-Cookie")) {
                if (!received.containsKey(name))
                    received.put(name, new ArrayList<String>());
                received.get(name).add(header.getValue());
            }
            // The body returned below is already decoded, so Content-Encoding is not kept; if
            // several arrive, the last one wins.
            if (name != null && name.equalsIgnoreCase("Content-Encoding"))
                encoding = header.getValue();
            else
                kept.add(header);
        }
        cookies.put(uri, received);

        TypedInput body = response.getBody();
        // Without an encoding or a body, the original response goes back with its headers
        // untouched.
        if (encoding == null || body == null)
            return response;
        // Any other encoding leaves the stream as it is, so its bytes are copied undecoded.
        InputStream in = encoding.equalsIgnoreCase("gzip") ? new GZIPInputStream(body.in())
                : encoding.equalsIgnoreCase("deflate") ? new InflaterInputStream(body.in()) : body.in();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole body is read into memory so the returned TypedByteArray can be read again; a
        // corrupt gzip stream throws IOException here.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return new Response(response.getUrl(), response.getStatus(), response.getReason(), kept,
                new TypedByteArray(body.mimeType(), out.toByteArray()));
    }
}
