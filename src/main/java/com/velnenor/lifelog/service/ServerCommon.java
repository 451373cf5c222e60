package com.velnenor.lifelog.service;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Constants common to the server API.
 */
public class ServerCommon {
    public static final String BASE_URL = "https:///";
    
    /**
     * Media type for JSON request bodies, encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * This is receivers ID.
     */

    private static final String PROTOCOL = "https";
    public static final String SERVER_API_ID = "3";

    private static final int TIMEOUT_SECONDS = 60;

    /** The app's server, ending in "/": system property "lifelog.server", by default the local server of stubs/server. */
    public static String getServerUrl() { return System.getProperty("lifelog.server", "http://127.0.0.1:8080/"); }

    /**
     * One client for every server call, so connections are pooled.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    /**
     * Runs the request on the calling thread, which must not be the main thread. Unsuccessful
     * responses are returned as well; the caller reads and closes the body.
     * @param context Not used
     * @param request The request to run
     * @return The server's response
     * @throws IOException When no response could be had
     */
    public static Response executeHttpClientRequest(Context context, Request request)
            throws IOException {
        return sClient.newCall(request).execute();
    }
}
