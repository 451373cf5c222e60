package com.velnenor.lifelog.ui.graph.addedit;

import com.velnenor.lifelog.model.ActivityType;

public interface LaunchAddEditManualActivityInterface {

    // For launching the regular "add manual activity" screen
    void onAddManualActivityButtonClicked(ActivityType activityType, long startTime);

    /**
     * Called with the bounds of the manual activity to be edited.
     */
    void onEditManualActivityButtonClicked(long start, long end);
}
