package com.velnenor.lifelog.activityengine.analytics.google;

/**
 * An indicator on the type of release.
 */
public enum ReleaseType {

    /** This is the release to be consumed by all of the users. */
    LIVE,

    /** This is the release aimed to only a few users just for a beta. */
    BETA,

    /** This is the release aimed only at internal testers. */
    INTERNAL

}
