package com.velnenor.lifelog.provider;

import android.net.Uri;

/**
 * Contract constants for the goal provider: authority, table names, content URIs, MIME types and
 * column names.
 */
public class GoalProviderAPI {
    /**
     * All URIs below are built from this authority, so changing it changes every URI in this
     * class.
     */
    public static final String AUTHORITY =
            "com.velnenor.lifelog.goals";

    /**
     * The table name offered by this provider for goal
     */
    public static final String GOAL_TABLE_NAME = "goal";
    /**
     * The table name offered by this provider for goal progress
     */
    public static final String GOAL_PROGRESS_TABLE_NAME = "goal_progress";
    /**
     * The table name offered by this provider for user data
     */
    public static final String USER_DATA_TABLE_NAME = "user_data";

    /**
     * The content:// style URL for goal progress table.
     */
    public static final Uri URI_GOAL_PROGRESS = Uri.parse("content://" + AUTHORITY +
            "/" + GOAL_PROGRESS_TABLE_NAME);
    /**
     * The content:// style URL for goal table.
     */
    public static final Uri URI_GOAL = Uri.parse("content://" + AUTHORITY +
            "/" + GOAL_TABLE_NAME);
    /**
     * The content:// style URL for user data table.
     * This Uri is used for retrieving user data saved in goal provider.
     */
    public static final Uri URI_USER_DATA = Uri.parse("content://" + AUTHORITY + "/"
            + USER_DATA_TABLE_NAME);

    /**
     * MIME type used when requesting goal from the provider.
     */
    public static final String CONTENT_TYPE_GOAL =
            "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.goal";

    /**
     * MIME type used when requesting goal progress from the provider.
     */
    public static final String CONTENT_TYPE_GOAL_PROGRESS =
            "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.goal_progress";

    /**
     * MIME type used when requesting user data from goal provider.
     */
    public static final String CONTENT_TYPE_USER_DATA =
            "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.user_data";

    /**
     * Lists every ActivityTypes constant, in its own order. A type added to ActivityTypes is only
     * exposed once it is also added here.
     */
    private static final String[] EXPOSED_TYPES = {
            ActivityTypes.WALKING,
            ActivityTypes.RUNNING,
            ActivityTypes.SLEEP,
            ActivityTypes.STEPS,
            ActivityTypes.CALORIES,
            ActivityTypes.STAIRS,
            ActivityTypes.BICYCLE,
            ActivityTypes.TRANSPORTATION,
            ActivityTypes.COMMUNICATION,
            ActivityTypes.PHOTO,
            ActivityTypes.MUSIC,
            ActivityTypes.WATCH,
            ActivityTypes.GAME,
            ActivityTypes.BOOKS,
            ActivityTypes.BROWSING,
            ActivityTypes.STRESS,
            ActivityTypes.ENTERTAINMENT,
            ActivityTypes.HEART_RATE
    };

    /**
     * A shallow copy is enough because the elements are immutable Strings. Callers may change the
     * returned array without affecting later calls.
     */
    public static String[] getExposedActivityTypes() {
        // Defensive copy
        return EXPOSED_TYPES.clone();
    }

    public interface GoalProgressColumns {
        static final String PROGRESS = "progress";
        static final String DISTANCE = "distance";
        static final String CALORIES = "calories";
        static final String CATEGORY = "category";
        static final String GOAL = "goal";
        static final String ACTIVITY_END_TIME = "activity_end_time";
    }

    /**
     * These strings are the stored and matched values, and several differ from their constant
     * names. STRESS is "BodyEffort", WATCH is "Movie/TV" and PHOTO is "Camera/Album". Compare
     * against the constants, and changing a value changes what matches existing rows.
     */
    public interface ActivityTypes {
        static final String WALKING = "Walking";
        static final String RUNNING = "Running";
        static final String SLEEP = "Sleep";
        static final String STEPS = "Steps";
        static final String CALORIES = "Calories";
        static final String STAIRS = "Stairs";
        static final String BICYCLE = "Bicycle";
        static final String WATCH = "Movie/TV";
        static final String MUSIC = "Music";
        static final String GAME = "Game";
        static final String BOOKS = "Books";
        static final String TRANSPORTATION = "Transportation";
        static final String COMMUNICATION = "Communication";
        static final String PHOTO = "Camera/Album";
        static final String BROWSING = "Browsing";
        static final String STRESS = "BodyEffort";
        static final String ENTERTAINMENT = "Entertainment";
        static final String HEART_RATE = "HeartRate";
    }

    /**
     * Interface with columns used by the user data table.
     */
    public interface UserDataColumns {
        /**
         * The row id
         */
        static final String ID = "id";

        /**
         * The user gender.
         */
        static final String GENDER = "gender";

        /**
         * The user height.
         */
        static final String HEIGHT = "height";

        /**
         * The user weight.
         */
        static final String WEIGHT = "weight";

        /**
         * The user stride length.
         */
        static final String STRIDE_LENGTH = "strideLength";

        /**
         * The user stride length during running.
         */
        static final String RUNNING_STRIDE_LENGTH = "runningStrideLength";

        /**
         * The user basal metabolic rate.
         */
        static final String BMR = "bmr";

        /**
         * The user username.
         */
        static final String USERNAME = "username";
    }

    public interface GoalColumns {
        /**
         * Name of the category for which a goal is set, one of
         * {@link ActivityTypes}
         * Column Name: category
         */
        static final String CATEGORY = "category";

        /**
         * Actual value for the goal
         * Column name: goal
         */
        static final String GOAL = "goal";
    }
}
