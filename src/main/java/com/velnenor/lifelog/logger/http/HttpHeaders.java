package com.velnenor.lifelog.logger.http;

import java.util.HashMap;

/**
 * The HttpHeaders are extra information which should be sent to the server.
 * They are treated like a map where key and value contains the set string.
 */
public class HttpHeaders extends HashMap<String, String> {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -5378800026602604646L;
}
