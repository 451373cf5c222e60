package com.velnenor.lifelog.logger.build;

/**
 * Versions in regard to compatibility.
 */
public enum ApiVersion {
    /**  The api version is not valid. */
    INVALID,
    /**  The api version is compatible. */
    VALID,
    /**  The api version should be updated. */
    OUTDATED
}
