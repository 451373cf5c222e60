package com.velnenor.lifelog.logger.service;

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
}
