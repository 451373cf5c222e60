package com.velnenor.lifelog.activityengine.analytics.google;

/**
 * Values to be retrieved from GoogleAnalyticsManager.getCollectionValue() must be added to this enumeration.
 * Each entry names a value in the GTM container together with the type it is read as.
 */
public enum CollectionKey {

    /** Flag for reporting of sessions. */
    REPORT_SESSIONS("report_sessions", ValueType.BOOLEAN),

    /** Version of the GTM container. */
    CONTAINER_VERSION("container_version", ValueType.STRING),

    /** Flag for reporting of steps. */
    REPORT_STEPS("report_steps", ValueType.BOOLEAN),

    /** Flag for reporting of the software motion variance. */
    REPORT_SOFTWARE_MOTION_VARIANCE("report_variance", ValueType.BOOLEAN),

    /** Regular expression matching the MCCs where the promotion should be displayed. */
    PROMOTION_MCC_REGEX("promotion_mcc_regex", ValueType.STRING),

    /** Which promotion should be displayed. */
    PROMOTION_TAG("promotion_tag", ValueType.STRING),

    /** Comma separated MCCs where Kiip is enabled. */
    KIIP_ENABLED_MCC("kiip_enabled_mcc", ValueType.STRING),

    /** Version code of the latest app release, for the update banner. */
    LATEST_APP_VERSION("latest_app_version", ValueType.LONG),

    /** Regular expression matching the android ids that run out-of-box step counting. */
    OUT_OF_BOX_STEP_COUNTING_ENABLED_REGEX("out_of_box_step_counting_enabled_regex",
            ValueType.STRING);

    /**
     * The type of values that can be obtained by a fetch.
     */
    public enum ValueType {
      /** The value is a boolean. */
      BOOLEAN,

      /** The value is a string. */
      STRING,

      /** The value is in a long 64 bits value. */
      LONG,

      /** The value is in double. */
      DOUBLE,
    }

    /** The name of the key as identified by GTM. */
    public final String mValueCollectionKeyName;

    /**
     * The type of the value to be collected.
     */
    public final ValueType mValueType;

    /**
     * @param keyName the name of the key, as it is at GTM.
     * @param valueType the type that the value should be.
     */
    CollectionKey(String keyName, ValueType valueType) {
        // This name goes unchanged to the Container getter picked by valueType, so it must match
        // the GTM entry exactly.
        mValueCollectionKeyName = keyName;
        // getCollectionValue caches results under the constant's name() rather than this key name.
        // Renaming a constant changes the cache key but not the GTM lookup.
        mValueType = valueType;
    }
}
