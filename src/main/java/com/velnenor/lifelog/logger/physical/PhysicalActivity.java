package com.velnenor.lifelog.logger.physical;

/**
 * The PhysicalActivity class will store the current physical activity types.
 */
public class PhysicalActivity {

    /** Unknown motion type */
    public static final String MOTION_UNKNOWN = "Unknown";

    /** Unknown carrying type */
    public static final String CARRYING_UNKNOWN = "Unknown";

    /** Still physical activity for server. */
    public static final String MOTION_STILL = "Still";

    /** Walking physical activity for server. */
    public static final String MOTION_WALK = "Walk";

    /** Running physical activity for server. */
    public static final String MOTION_RUN = "Run";

    /** Up Stairs physical activity for server. */
    public static final String MOTION_UP_STAIRS = "StaUp";

    /** Down Stairs physical activity for server. */
    public static final String MOTION_DOWN_STAIRS = "StaDown";

    /** Sleep physical activity for server. */
    public static final String MOTION_SLEEP = "Sleep";

    /** Stand posture for server. */
    public static final String POSTURE_STAND = "Stand";

    /** Unknown posture for server. */
    public static final String POSTURE_UNKNOWN = "Unknown";

    /** Carrying physical activity for server. */
    public static final String CARRYING = "Carrying";

    /**
     * Holds constants only and cannot be instantiated. MOTION_UNKNOWN, CARRYING_UNKNOWN and
     * POSTURE_UNKNOWN share the value "Unknown", so the value alone cannot tell which field it
     * came from.
     */
    private PhysicalActivity() {}
}
