package com.velnenor.lifelog.logger.connecteddevices.wear;

import android.net.Uri;

public class WearContract {

    /** The authority for the goals provider */
    private static final String AUTHORITY = "com.velnenor.lifelog.goals";

    /** The goals table */
    private static final String GOAL_TABLE_NAME = "goal";

    /**
     * URI to goals table.
     */
    public static final Uri URI_GOAL = Uri.parse("content://" + AUTHORITY + "/" + GOAL_TABLE_NAME);

    /**
     * The columns for the goals table.
     */
    public interface GoalColumns {
        String CATEGORY = "category";
        String GOAL = "goal";
    }


    /**
     * Capitalised type names, unlike the lower-case column names above.
     */
    public interface ActivityTypes {
        String STEPS = "Steps";
        String RUNNING = "Running";
        String WALKING = "Walking";
    }
}
