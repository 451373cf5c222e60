package com.velnenor.lifelog.logger.wear;

import android.net.Uri;

/**
 * Content URIs and column names for the goals provider under the authority below.
 */
public class WearContract {

    // The authority for the goals provider
    private static final String AUTHORITY = "com.velnenor.lifelog.goals";
    private static final String USER_DATA_TABLE_NAME = "user_data";

    public static final String GOAL_PROGRESS_TABLE_NAME = "goal_progress";
    public static final String GOAL_TABLE_NAME = "goal";
    // An URI to the 'user_data' table
    public static final Uri URI_USER_DATA = Uri.parse("content://" +
            AUTHORITY + "/" + USER_DATA_TABLE_NAME);
    public static final Uri URI_GOAL_PROGRESS = Uri.parse("content://" +
            AUTHORITY + "/" + GOAL_PROGRESS_TABLE_NAME);
    public static final Uri URI_GOAL = Uri.parse("content://" +
            AUTHORITY + "/" + GOAL_TABLE_NAME);

    /**
     * This interface contains the activity types that the progress is saved for.
     */
    public interface ActivityTypes {
        String RUNNING = "Running";
        String STEPS = "Steps";
    }

    public interface UserDataColumns {
        String WEIGHT = "weight";
        String RUNNING_STRIDE_LENGTH = "runningStrideLength";
    }

    /**
     * This interface contains columns common for the goals and progress columns.
     */
    public interface GoalProviderColumns {
        /**
         * These strings must stay identical to the matching ones in GoalColumns, because both
         * describe the same columns.
         */
        String CATEGORY = "category";
        String GOAL = "goal";
        String PROGRESS = "progress";
    }

    /**
     * This interface contains the columns for the table keeping the goals.
     */
    public interface GoalColumns {
        String CATEGORY = "category";
        String GOAL = "goal";
    }
}
