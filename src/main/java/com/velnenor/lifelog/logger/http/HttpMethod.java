package com.velnenor.lifelog.logger.http;

/**
 * Enum which defines the HTTP method to be used in a HttpRequest.
 */
public enum HttpMethod {
    /**
     * Only these three methods exist; there is no DELETE or HEAD.
     */
    GET, POST, PUT
}
