package com.velnenor.lifelog.service;

/** Possible API versions. */
public enum ApiVersion {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() values.
     */
    INVALID,
    VALID,
    OUTDATED,
}
