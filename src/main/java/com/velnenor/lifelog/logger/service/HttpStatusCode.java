/*
 * Named integer HTTP status codes that DataUploader's onResponse tells apart. The private
 * constructor prevents this holder class from being instantiated.
 */
package com.velnenor.lifelog.logger.service;

/**
 * Http status codes.
 */
public class HttpStatusCode {

    public static final int OK = 200;

    public static final int BAD_REQUEST = 400;

    public static final int UNAUTHORIZED = 401;

    public static final int FORBIDDEN = 403;

    public static final int NOT_FOUND = 404;

    public static final int REQUEST_TIMEOUT = 408;

    public static final int UNPROCESSABLE_ENTITY = 422;

    public static final int INTERNAL_ERROR = 500;

    public static final int UNAVAILABLE = 503;

    private HttpStatusCode() {
    }

}
