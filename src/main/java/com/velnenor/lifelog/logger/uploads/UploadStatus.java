package com.velnenor.lifelog.logger.uploads;

/**
 *  Upload status codes.
 */
interface UploadStatus {

    /**
     * The server responded with a success code.
     */
    int STATUS_OK = 200;

    /**
     * Offline status.
     */
    int STATUS_OFFLINE = 8888;
    /**
     * Http not accessible due to no public network available.
     */
    int ERROR_NETWORK_CONNECTION = 1000;

    /**
     * No account for the application.
     */
    int ERROR_ACCOUNT = 2000;

    /**
     * Error getting an access token.
     */
    int ERROR_ACCESS_TOKEN = 2001;

    /**
     * The server didn't respond fast enough.
     */
    int ERROR_NETWORK_TIMEOUT = 4000;

    /**
     * The server responded with an access denied.
     */
    int ERROR_AUTHORIZATION = 401;

    /**
     * The server responded with a unprocessable entity.
     */
    int ERROR_UNPROCESSABLE_ENTITY = 422;

    /**
     * The server responded with an internal server error.
     */
    int ERROR_SERVER = 500;

    /**
     * The server responded with an service unavailable.
     */
    int ERROR_SERVER_UNAVAILABLE = 503;

    /**
     * The upload was interrupted.
     */
    int ERROR_INTERRUPTED = 8000;

    /**
     * The log was empty and never uploaded.
     */
    int EMPTY_LOGS = 5004;

    /**
     * The upload was not completed.
     */
    int ERROR_UPLOAD = 4005;
}
