package com.velnenor.lifelog.activityengine.analytics;

/**
  * This enum holds values collection keys.
  */
public enum CollectionKey {

    /**
     * This collection key indicates whether GA sessions should be reported or not.
     */
    REPORT_SESSIONS("report_sessions", ValueType.BOOLEAN),

    /**
     * This collection key holds the container version.
     */
    CONTAINER_VERSION("container_version", ValueType.STRING),

    /**
     * This collection key indicates if step data should be reported or not.
     */
    REPORT_STEPS("report_steps", ValueType.BOOLEAN),

    /**
     * This collection key indicates if software motion variance should be reported or not.
     */
    REPORT_SOFTWARE_MOTION_VARIANCE("report_variance", ValueType.BOOLEAN),

    /**
     * This collection key indicates which mcc's should have kiip enabled.
     */
    KIIP_ENABLED_MCC("kiip_enabled_mcc", ValueType.STRING),

    /**
     * This collection key holds the regex for enabling out of box step counting.
     */
    OUT_OF_BOX_STEP_COUNTING_ENABLED_REGEX("out_of_box_step_counting_enabled_regex", ValueType.STRING);

    /**
     * The keyword used in the GTM to recognize the key.
     */
    final String mValueCollectionKeyName;

    /**
     * The type of this value collection key.
     */
    final ValueType mValueType;

    /**
     * The value type.
     */
    public enum ValueType {
        /**
         * This selects which typed Container getter the manager calls. No key in this enum uses
         * LONG or DOUBLE.
         */
        BOOLEAN, STRING, LONG, DOUBLE
    }

    /**
     * Creates a new CollectionKey.
     *
     * @param keyName The keyword used in the GTM to recognize the key.
     * @param type The type of this value collection key.
     */
    CollectionKey(String keyName, ValueType type) {
        // The container is queried with mValueCollectionKeyName. The manager caches the result
        // under the constant's name(), so the two names serve different lookups.
        mValueCollectionKeyName = keyName;
        mValueType = type;
    }
}
