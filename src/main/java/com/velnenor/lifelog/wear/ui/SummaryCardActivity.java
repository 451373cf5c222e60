/*
 * Shows a summary card built from the launching intent. It reads step and running totals and an
 * activity type, tints the window background by that type, and fills two text views from formatted
 * string resources. Missing summary extras show as 0.
 */
package com.velnenor.lifelog.wear.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.wear.utils.WearConstants;
import com.velnenor.lifelog.wear.utils.WearUtils;

public class SummaryCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_card);

        int stepsSummary = getIntent().getIntExtra(WearConstants.EXTRA_CARD_SUMMARY_STEPS,
                WearConstants.DEFAULT_SUMMARY_VALUE);
        int runningSummary = getIntent().getIntExtra(WearConstants.EXTRA_CARD_SUMMARY_RUNNING,
                WearConstants.DEFAULT_SUMMARY_VALUE);
        int activityType = getIntent().getIntExtra(WearConstants.KEY_ACTIVITY_TYPE,
                WearConstants.DEFAULT_ACTIVITY_TYPE);

        Resources res = getResources();
        // Only the steps and running types change the colour; the default -1 or any other value
        // keeps the layout's background.
        if (activityType == WearConstants.ACTIVITY_TYPE_STEPS) {
            getWindow().getDecorView().setBackgroundColor(res.getColor(R.color.steps_green));
        } else if (activityType == WearConstants.ACTIVITY_TYPE_RUNNING) {
            getWindow().getDecorView().setBackgroundColor(res.getColor(R.color.running_pink));
        }
        TextView summaryStepsData = (TextView)findViewById(R.id.summary_steps_data);
        TextView summaryRunningData = (TextView)findViewById(R.id.summary_running_data);

        String stepsSummaryString = res.getString(R.string.steps_progress_suffix, stepsSummary);
        summaryStepsData.setText(stepsSummaryString);

        // The running total goes through WearUtils.formatHoursAndMinutes before it is placed into
        // the running_goal_unit string.
        String runningSummaryString = res.getString(R.string.running_goal_unit,
                WearUtils.formatHoursAndMinutes(runningSummary));
        summaryRunningData.setText(runningSummaryString);


    }
}
