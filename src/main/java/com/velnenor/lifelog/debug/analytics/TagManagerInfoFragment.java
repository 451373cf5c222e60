/*
 * Shows Tag Manager state in a vertical layout built entirely in code: the container id with its
 * translated name, the last refresh time, the status, one line per CollectionKey value and one
 * variation name per Experiment. A button asks the container holder to refresh and, after a fixed
 * ten-second wait, clears the layout and rebuilds it with addInfo, which reads a new holder each
 * time. When no holder is available, a single message is shown instead.
 */
package com.velnenor.lifelog.debug.analytics;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.Experiment;
import com.velnenor.lifelog.activityengine.analytics.TagManagerContainer;

import java.text.DateFormat;
import java.util.Date;

/*   
 *Class for Google Tag information.
 * */
public class TagManagerInfoFragment extends Fragment {

    /**
     * Root view: addInfo appends rows to it, and the delayed refresh empties it before rebuilding.
     */
    private LinearLayout mMainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainLayout = new LinearLayout(getActivity());
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        addInfo();
        return mMainLayout;
    }

    private void addInfo() {
        // A null holder selects the message branch at the end in place of all the info rows.
        final ContainerHolder ch = new Analytics.Configuration().getContainerHolder();
        if (ch != null) {
            TextView tvId = new TextView(getActivity());
            // One LayoutParams object is shared by the three info rows: full width, with height
            // wrapping the text.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvId.setLayoutParams(params);
            TextView tvDate = new TextView(getActivity());
            tvDate.setLayoutParams(params);
            TextView tvStatus = new TextView(getActivity());
            tvStatus.setLayoutParams(params);

            Date date = new Date();
            DateFormat dateFormatter = DateFormat.getDateTimeInstance();
            // The last refresh time is in epoch milliseconds and is turned into a Date so it can
            // be shown as a locale-formatted date and time.
            date.setTime(ch.getContainer().getLastRefreshTime());
            String id = ch.getContainer().getContainerId();
            // translate maps the raw id to a TagManagerContainer constant, whose name is shown
            // beside the id.
            tvId.setText("ContainerId : " + id + "  " + TagManagerContainer.translate(id).name());
            tvDate.setText("Last refresh : " + dateFormatter.format(date));
            tvStatus.setText("Status : " + ch.getStatus().toString());
            mMainLayout.addView(tvId);
            mMainLayout.addView(tvDate);
            mMainLayout.addView(tvStatus);

            final Button button = new Button(getActivity());
            button.setText("Refresh Container");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ch.refresh();
                    // Disabling the button blocks repeated refresh requests during the wait; the
                    // rebuilt layout brings a new, enabled button.
                    button.setEnabled(false);
                    button.setText("Refreshing container....");
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The rebuild runs on the main thread after a fixed 10000 ms, not from a
                    // refresh callback.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // If the fragment was detached during the wait, there is no activity
                            // to create views with, so nothing is rebuilt.
                            if (getActivity() == null) return;
                            mMainLayout.removeAllViews();
                            addInfo();
                        }
                    }, 10000);
                }
            });
            mMainLayout.addView(button);
            Analytics.Container container = new Analytics.Container();
            // One row per CollectionKey constant, showing its name and the container's current
            // value for it.
            for (CollectionKey key : CollectionKey.values()) {
                TextView collectionView = new TextView(getActivity());
                collectionView.setText(key.name() + " : "
                        + container.getCollectionValue(key));
                mMainLayout.addView(collectionView);
            }
            // Each Experiment gets a row holding only the name of its current variation, without
            // the experiment's own name.
            for (Experiment experiment : Experiment.values()) {
                TextView experimentTextView = new TextView(getActivity());
                experimentTextView.setText(container.getVariation(experiment).getName());
                mMainLayout.addView(experimentTextView);
            }
        } else {
            TextView tvInfo = new TextView(getActivity());
            tvInfo.setText("Could not read contianer info");
            mMainLayout.addView(tvInfo);
        }
    }
}
