package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.util.U;

/**
 * Values built with U.dp are fixed when this class is first initialized and are never recomputed.
 */
public class JourneyConfig {

    /**
     * Debug options.
     */
    public static final boolean DEBUG = false;

    /**
     * The number of pixels used for one hour of time.
     */
    public static final float PIXELS_PER_HOUR = U.dp(160.0f);

    /**
     * The number of days to be cached.
     */
    public static final int NBR_DAYS_TO_CACHE = 20;

    /**
     * The percentage of the process' available memory that can be used for bitmap cache. The range
     * is 0.0 to 1.0.
     */
    public static final float BITMAP_CACHE_MEMORY_PERCENT = 0.05f;

    /**
     * Minimum update interval in milliseconds.
     */
    public static final long MIN_UPDATE_INTERVAL = 1000L;

    /**
     * Minimum update interval in milliseconds on smartwear.
     */
    public static final long MIN_UPDATE_INTERVAL_SMARTWEAR = 5000L;

    /**
     * Set the traveling speed when the user walks e.g. between home and work.
     */
    public static final float TRAVELING_SPEED_WALK = U.dp(120.0f);

    /**
     * Set the traveling speed when the user runs e.g. between home and work.
     */
    public static final float TRAVELING_SPEED_RUN = U.dp(200.0f);

    /**
     * Set the traveling speed when the user bike e.g. between home and work.
     */
    public static final float TRAVELING_SPEED_BICYCLE = U.dp(300.0f);

    /**
     * Set the traveling speed when the user goes by public transport e.g. between home and work.
     */
    public static final float TRAVELING_SPEED_TRANSPORT = U.dp(450.0f);

    /**
     * Per-day layout limits. Both caps are fixed at three.
     */
    public static class DayConfig {
        /**
         * The maximum number of concurrent physical activities (walking, cycling etc).
         * The layout may have to be changed if this is increased in order to make room for them.
         */
        public static final int MAX_NBR_CONCURRENT_PHYSICAL_ACTIVITIES = 3;

        /**
         * The maximum number of concurrent screen activities (texting + phone call).
         * The layout may have to be changed if this is increased in order to make room for them.
         */
        public static final int MAX_NBR_CONCURRENT_SCREEN_ACTIVITIES = 3;
    }

    /**
     * Worked example: with a maxMemory() of 256 MB, the frame cache gets 0.2 × 256 ≈ 51 MB. With
     * the same memory, BITMAP_CACHE_MEMORY_PERCENT above allows about 12.8 MB.
     */
    public static class MainCharacterConfig {
        /**
         * The percentage of the process' available memory that is used for the frame cache. The
         * frame cache contains the decoded main character bitmaps. Range is 0.0 to 1.0.
         */
        public static final float FRAME_CACHE_MEMORY_PERCENT = 0.2f;
    }
}
