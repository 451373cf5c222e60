/*
 * Kinds of upload collection; segments switch on this in set to choose what to replace.
 */
package com.velnenor.lifelog.logger.service.content;

public enum ElementType {
    PHYSICAL_ACTIVITIES, LOCATION, APPLICATION, MUSIC, PHOTO, VIDEO, STEP_COUNT,
    SMARTWEAR_ACTIVITY, SMARTWEAR_BODY_METRICS, SMARTWEAR_DERIVED_ACTIVITY, SMARTWEAR_LOCATION,
    SMARTWEAR_STEP, LIFE_BOOKMARK;
}
