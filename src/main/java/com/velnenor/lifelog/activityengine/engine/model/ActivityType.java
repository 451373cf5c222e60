/*
 * Lists the activity kinds, each with a motion-type label used for lookup and an activity-type
 * label returned as is.
 */
package com.velnenor.lifelog.activityengine.engine.model;

/**
 * Type of activity.
 */
public enum ActivityType {
    /** Standing still. */
    STILL("Still", "OTHER"),

    /** Walking, slower than RUN. */
    WALK("Walk", "WALKING"),

    /** Running. */
    RUN("Run", "RUNNING"),

    /** Riding a bicycle. */
    BICYCLE("Bicycle", "BICYCLE"),

    /** Sleeping. */
    SLEEP("Sleep", "Sleep"),

    /** Traveling by a vehicle. */
    TRANSPORTATION("Car", "TRANSPORTATION"),

    /** A bookmark. */
    BOOKMARK("Bookmark", "OTHER"),

    /** Ignored activity. */
    IGNORED("Ignored", "OTHER");

    private final String mMotionType;
    private final String mActivityType;

    private ActivityType(String motionType, String activityType) {
        this.mMotionType = motionType;
        this.mActivityType = activityType;
    }

    /**
     * Matches the motion label exactly and case-sensitively, so "Car" yields TRANSPORTATION; an
     * unknown or null string returns null.
     */
    public static ActivityType getFromMotionType(String activityTypeString) {
        for (ActivityType activityType : ActivityType.values()) {
            if (activityType.mMotionType.equals(activityTypeString)) {
                return activityType;
            }
        }
        return null;
    }

    public String getMotionType() {
        return mMotionType;
    }

    /**
     * Not unique: STILL, BOOKMARK and IGNORED all return "OTHER", so this label cannot be mapped
     * back to one constant.
     */
    public String getActivityType() {
        return mActivityType;
    }
}
