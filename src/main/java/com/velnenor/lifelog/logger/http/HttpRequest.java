package com.velnenor.lifelog.logger.http;

import org.json.JSONArray;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request for HttpClient: POST of a JSON array with the given headers, gzipped when asked.
 * Written from its caller, LifelogApi.
 */
public class HttpRequest {

    private final URL mUrl;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;
    private final boolean mGzip;

    public HttpRequest(URL url, Map<String, String> headers, JSONArray body, boolean gzip) {
        mUrl = url;
        mHeaders = new HashMap<String, String>(headers);
        mBody = body.toString().getBytes(Charset.forName("UTF-8"));
        mGzip = gzip;
    }

    public URL getUrl() {
        return mUrl;
    }

    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public byte[] getBody() {
        return mBody;
    }

    public boolean isGzip() {
        return mGzip;
    }
}
