/*
 * Shows a running progress card built from the two integer extras in the launch intent. The title
 * and goal lines come from the WearNotifications helpers, the view gets the running drawables, and
 * the progress bar is set to the progress as a percentage of the goal, capped at 100.
 */
package com.velnenor.lifelog.wear.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.wear.utils.WearNotifications;

public class ProgressCardActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.progress_card);

        ProgressBar pb = findViewById (R.id.progressBarToday);
        ImageView progressActivity = findViewById (R.id.progress_activity);
        TextView titleTextView = findViewById (R.id.title);
        TextView goalTextView = findViewById (R.id.goal);

        // A missing extra reads as 0, so an intent with neither extra shows an empty bar.
        int progressValue = getIntent ()
                .getIntExtra ("extra_card_progress_value", 0);
        int goalValue = getIntent ()
                .getIntExtra ("extra_card_goal_value", 0);

        pb.setProgressDrawable (ResourcesCompat.getDrawable (getResources (),
                R.drawable.progressbar_running, null));
        progressActivity.setImageResource (R.drawable.ic_running_stats);

        titleTextView.setText (
                WearNotifications.getRunningCardTitle (this, progressValue));
        goalTextView.setText (
                WearNotifications.getRunningCardGoalText (this, goalValue));

        pb.setProgress (getProgress (progressValue, goalValue));
    }

    /**
     * Returns a bar value from 0 to 100. A goal of 0 is handled first so there is no division by
     * zero: any positive progress counts as a full bar. Otherwise the ratio is scaled and capped,
     * for example 45 of 60 gives 75 and 90 of 60 gives 150, which is clamped to 100.
     */
    private static int getProgress (int progress, int goal) {
        int rawProgress;
        if (0 == goal) {
            rawProgress = (progress > 0) ? 100 : 0;
        } else {
            // The float division keeps fractions that integer division would drop, and the cast
            // then truncates, so 59 of 60 gives 98.33 and shows as 98.
            rawProgress = (int) (((float) progress / goal) * 100f);
            if (rawProgress > 100) {
                rawProgress = 100;
            }
        }
        return rawProgress;
    }
}
