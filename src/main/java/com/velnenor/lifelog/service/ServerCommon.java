package com.velnenor.lifelog.service;

import okhttp3.MediaType;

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
}
