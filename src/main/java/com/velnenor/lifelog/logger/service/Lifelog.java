package com.velnenor.lifelog.logger.service;

import com.velnenor.lifelog.service.ServerCommon;

/**
 * Static fields for the lifelog web-service.
 */
public class Lifelog {

    /** The intermediate certificate. */
    public static final String INTERMEDIATE_CERT_PATH = "certificates/"
            + "DigiCertSHA2HighAssuranceServerCA.crt";

    /** Don't construct */
    private Lifelog() {
    }

    /** The requests of the Lifelog web-service (written from LifelogApi). */
    public enum RequestType {
        /** POST of a user's logs. */
        UPLOAD_LOG
    }

    /**
     * The URL of a request for the user guid, below the app's server URL (ServerCommon); the one
     * request type is the upload of logs.
     */
    public static String getEndpoint(RequestType type, String guid) {
        return ServerCommon.getServerUrl() + "users/" + guid + "/logs";
    }
}
