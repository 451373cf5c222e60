/*
 * Each constant pairs a key string with the ValueType expected for its value. Both fields are
 * final and package-visible, so code in this package reads them directly. Several key strings
 * carry a version suffix that the constant name lacks.
 */
package com.velnenor.lifelog.logger.analytics;

public enum CollectionKey {

    REPORT_SESSIONS("report_sessions", ValueType.BOOLEAN),
    CONTAINER_VERSION("container_version", ValueType.STRING),
    REPORT_STEPS("report_steps", ValueType.BOOLEAN),
    REPORT_SOFTWARE_MOTION_VARIANCE("report_variance", ValueType.BOOLEAN),
    CHALLENGES_REGEX("challenges_regex_v2", ValueType.STRING),
    KIIP_ENABLED_MCC("kiip_enabled_mcc", ValueType.STRING),
    OUT_OF_BOX_STEP_COUNTING_ENABLED("out_of_box_step_counting_enabled_v2",
            ValueType.BOOLEAN);

    final String mValueCollectionKeyName;

    final ValueType mValueType;

    CollectionKey(String collectionKey, ValueType valueType) {
        mValueCollectionKeyName = collectionKey;
        mValueType = valueType;
    }

    public enum ValueType {
        BOOLEAN, STRING, LONG, DOUBLE,
    }
}
