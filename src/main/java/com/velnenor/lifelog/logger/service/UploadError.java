package com.velnenor.lifelog.logger.service;

/**
 * Possible reasons why a Uploader could not have upload data successfully.
 */
public class UploadError {

    /**
     * Constants only, so this class is never instantiated.
     */
    private UploadError() {
    }

    /**
     * Device does not have network connection.
     */
    public static final int ERROR_NETWORK_CONNECTION = 1000;

    /**
     * An account is unavailable on a device.
     */
    public static final int ERROR_ACCOUNT = 2000;

    /**
     * Invalid access token credentials.
     */
    public static final int ERROR_ACCESS_TOKEN = 2001;

    /**
     * Given access token is expired.
     */
    public static final int ERROR_TOKEN_EXPIRED = 2002;

    /**
     * Content to be uploaded is not available.
     */
    public static final int ERROR_CONTENT = 2003;

    /**
     * Network connection timed-out.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 4000;

    /**
     * Insufficient access rights for server.
     */
    public static final int ERROR_AUTHORIZATION = 4001;

    /**
     * Could not get data from the server properly.
     */
    public static final int ERROR_SERVER = 4002;

    /**
     * Server detected incorrect data.
     */
    public static final int ERROR_INVALID_DATA = 4003;

    /**
     * Server reported service unavailability.
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 4004;

    /**
     * Unknown error happened.
     */
    public static final int ERROR_UPLOAD = 4005;

    /**
     * Target does not exist by server view.
     */
    public static final int ERROR_NOT_FOUND = 4006;

    /**
     * Targeted file is not found (i.e. attachment upload).
     */
    public static final int ERROR_FILE_NOT_FOUND = 4007;

    /**
     * Upload was interrupted.
     */
    public static final int ERROR_INTERRUPTED = 8000;

    /**
     * Converts given error code to readable string.
     *
     * @param error
     *            An {@link UploadError} constant.
     * @return The actual constant as string, or <code>null</code> in case of an unrecognized error
     *         code.
     */
    public static String errorToString(int error) {
        // Returns null for any unlisted code, so callers that log the result must handle null. A
        // new constant needs a case here, and also in the upload task's status mapping, or its
        // stored status will not change.
        String errorString = null;
        switch (error) {
            case UploadError.ERROR_NETWORK_CONNECTION:
                errorString = "ERROR_NETWORK_CONNECTION";
                break;
            case UploadError.ERROR_ACCOUNT:
                errorString = "ERROR_ACCOUNT";
                break;
            case UploadError.ERROR_ACCESS_TOKEN:
                errorString = "ERROR_ACCESS_TOKEN";
                break;
            case UploadError.ERROR_TOKEN_EXPIRED:
                errorString = "ERROR_TOKEN_EXPIRED";
                break;
            case UploadError.ERROR_CONTENT:
                errorString = "ERROR_CONTENT";
                break;
            case UploadError.ERROR_NETWORK_TIMEOUT:
                errorString = "ERROR_NETWORK_TIMEOUT";
                break;
            case UploadError.ERROR_AUTHORIZATION:
                errorString = "ERROR_AUTHORIZATION";
                break;
            case UploadError.ERROR_SERVER:
                errorString = "ERROR_SERVER";
                break;
            case UploadError.ERROR_INVALID_DATA:
                errorString = "ERROR_INVALID_DATA";
                break;
            case UploadError.ERROR_SERVER_UNAVAILABLE:
                errorString = "ERROR_SERVER_UNAVAILABLE";
                break;
            case UploadError.ERROR_UPLOAD:
                errorString = "ERROR_UPLOAD";
                break;
            case UploadError.ERROR_NOT_FOUND:
                errorString = "ERROR_NOT_FOUND";
                break;
            case UploadError.ERROR_FILE_NOT_FOUND:
                errorString = "ERROR_FILE_NOT_FOUND";
                break;
            case UploadError.ERROR_INTERRUPTED:
                errorString = "ERROR_INTERRUPTED";
                break;
            default:
        }
        return errorString;
    }

}
