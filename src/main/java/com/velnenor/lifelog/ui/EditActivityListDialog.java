/*
 * Shows a dialog that lists every goal from the content handler with a checkbox for its
 * visibility, and sends only the goals whose visibility changed. onCreateDialog inflates the view
 * and starts a background load on a shared single-thread executor. That load fills two parallel
 * lists: editable copies and the loaded baseline. Row and checkbox clicks edit the copies in
 * mModifiedGoalList. When the positive button is clicked, the copies are compared index by index
 * with mOriginalGoalList, and the changed goals go to a DataRetriever with this dialog as its sync
 * listener. onSyncStarted locks the rows and shows progress, and onSyncCompleted dismisses the
 * dialog.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This dialog class presents a list of all activities that are recognized by LifeLog and let the
 * user pick when they are shown.
 */
public class EditActivityListDialog extends DialogFragment implements SyncManager.SyncListener {

    public static final String EDIT_ACTIVITIES_DIALOG_TAG = "edit_activities_dialog";

    /**
     * Editable copies shown by the adapter; index i matches index i of mOriginalGoalList, because
     * both lists are filled in the same loop.
     */
    private final List<GoalWrapper> mModifiedGoalList = new ArrayList<GoalWrapper>();

    /**
     * Wrappers exactly as loaded, kept only as the baseline that extractChangedGoals compares
     * against.
     */
    private final List<GoalWrapper> mOriginalGoalList = new ArrayList<GoalWrapper>();

    private ListView mListView;

    private View mProgressBar;

    /**
     * Static, so goal loads from every instance of this dialog run one at a time on one shared
     * background thread.
     */
    private static final ExecutorService sDatabaseQueryExecutor = Executors
            .newSingleThreadExecutor();

    public static EditActivityListDialog newInstance() {
        return new EditActivityListDialog();
    }

    @SuppressLint("InflateParams")
    // Needed to pass null as parent while inflating the view.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_activity_list_layout,
                null);

        mListView = (ListView) dialogView.findViewById(R.id.edit_activity_list);
        mProgressBar = dialogView.findViewById(R.id.goals_sync_progressbar);

        final ActivityAdapter adapter = new ActivityAdapter(getActivity(),
                R.layout.edit_activity_list_item, mModifiedGoalList);
        mListView.setAdapter(adapter);

        AlertDialog.Builder editActivitiesDialog = new AlertDialog.Builder(getActivity());

        // Real clicks are handled by the listener installed in onShow, which replaces the button's
        // default handler, so the dialog stays open while goals sync instead of closing on the
        // click.
        editActivitiesDialog.setPositiveButton(
                getResources().getString(R.string.set_goal_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        editActivitiesDialog.setNegativeButton(getResources().getString(R.string.cancel_button),
                null);

        // Loads goals off the main thread; the adapter is already attached to the still-empty list
        // and only refreshes once the copies are added.
        new AsyncTask<Void, Void, List<GoalWrapper>>() {
            @Override
            protected List<GoalWrapper> doInBackground(Void... params) {

                List<GoalWrapper> goalList = null;

                // The fragment may have been detached by the time the background thread runs;
                // returning null then makes onPostExecute skip filling the lists.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ContentHandler ch = new ContentHandler(getActivity().getApplicationContext());
                    goalList = ch.getAllGoals();
                }

                return goalList;
            }

            @Override
            protected void onPostExecute(List<GoalWrapper> result) {
                if (getActivity() != null && !getActivity().isFinishing() && result != null) {
                    for (GoalWrapper goalWrapper : result) {
                        Goal goal = goalWrapper.getGoalObj();
                        // Built from the goal's values with zeroed trailing arguments instead of
                        // reusing the loaded wrapper, so later checkbox edits leave the wrapper in
                        // mOriginalGoalList as the comparison baseline.
                        mModifiedGoalList.add(
                                new GoalWrapper(goal.getGoal(), goal.getType(), goal.getIsVisible(),
                                        0L, 0));
                        mOriginalGoalList.add(goalWrapper);
                    }
                    // Runs after both lists are filled, so the shown rows and the baseline line up
                    // by index.
                    adapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(sDatabaseQueryExecutor);

        editActivitiesDialog.setTitle(R.string.activity_edit_dialog_title);
        editActivitiesDialog.setView(dialogView);

        final AlertDialog alertDialog = editActivitiesDialog.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, which is why this
                // wiring sits in the show listener.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataRetriever dataRetriever = new DataRetriever(
                                getActivity().getApplicationContext());
                        dataRetriever.setGoalSyncListener(EditActivityListDialog.this);
                        List<Goal> updatedGoal = new ArrayList<Goal>();
                        // Only goals whose visibility differs are sent; with no edits, putGoals
                        // receives an empty list.
                        List<GoalWrapper> updatedGoals = extractChangedGoals(mOriginalGoalList, mModifiedGoalList);
                        for (GoalWrapper goal: updatedGoals) {
                            updatedGoal.add(goal.getGoalObj());
                        }
                        dataRetriever.putGoals(updatedGoal);
                    }
                });
            }
        });

        return alertDialog;
    }

    private List<GoalWrapper> extractChangedGoals(List<GoalWrapper> original, List<GoalWrapper> modified) {
        List<GoalWrapper> goals = new ArrayList<GoalWrapper>();

        // The pairing by index relies on both lists having been filled together; if their sizes
        // differ, nothing counts as changed. Example: original visibility [true, true, false] and
        // modified [true, false, false] yields only the wrapper at index 1.
        if (original.size() == modified.size()) {
            for (int i = 0; i < original.size(); i++) {
                if (original.get(i).getGoalObj().getIsVisible() != modified.get(i).getGoalObj().getIsVisible()) {
                    goals.add(modified.get(i));
                }
            }
        }
        return goals;
    }

    private class ActivityAdapter extends ArrayAdapter<GoalWrapper> {

        public ActivityAdapter(Context context, int textViewResourceId,
                List<GoalWrapper> activities) {
            super(context, textViewResourceId, activities);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A recycled row reuses the holder stored in its tag; a new row is inflated only when
            // none is offered.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.edit_activity_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.listItem = convertView.findViewById(R.id.activity_list_item);
                viewHolder.activityName = (TextView) convertView.findViewById(R.id.activity_title);
                viewHolder.activityCheckBox = (CheckBox) convertView
                        .findViewById(R.id.activity_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Bound on every call, including for recycled rows, so the checkbox state and the
            // captured position always match the current item.
            viewHolder.activityCheckBox.setTag(mModifiedGoalList.get(position));
            viewHolder.activityCheckBox.setChecked(mModifiedGoalList.get(position).getGoalObj().getIsVisible());
            viewHolder.activityName.setText(
                    mModifiedGoalList.get(position).getActivityType().getTitleResId());
            viewHolder.activityCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof CheckBox) {
                        CheckBox cb = (CheckBox) v;
                        mModifiedGoalList.get(position).getGoalObj().setIsVisible(cb.isChecked());
                    }
                }
            });
            // Clicking anywhere on the row toggles its checkbox, which is looked up inside the
            // clicked row view.
            viewHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.activity_checkbox);
                    cb.toggle();
                    mModifiedGoalList.get(position).getGoalObj().setIsVisible(cb.isChecked());
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private View listItem;
            private TextView activityName;
            private CheckBox activityCheckBox;
        }
    }

    @Override
    public void onSyncStarted() {
        enableListView(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Walks only the rows the ListView currently holds as children and casts each row root to
     * RelativeLayout, so the item layout's root has to stay a RelativeLayout.
     */
    private void enableListView(boolean enabled) {
        RelativeLayout itemLayout;
        CheckBox cb;
        for (int i = 0; i < mListView.getChildCount(); i++) {
            itemLayout = (RelativeLayout) mListView.getChildAt(i);
            itemLayout.setEnabled(enabled);
            cb = (CheckBox) itemLayout.findViewById(R.id.activity_checkbox);
            cb.setEnabled(enabled);
        }
    }

    @Override
    public void onSyncCompleted(boolean result) {
        // Dismisses whether or not the sync succeeded; getDialog can be null if the fragment no
        // longer has a dialog.
        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }
        enableListView(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to the client analytics account each time the fragment starts.
        GoogleAnalyticsFactory
                .getManager(getActivity(), AnalyticsAccountType.CLIENT)
                .startTrackingScreen(Screen.EDIT_ACTIVITIES_VIEW);
    }
}
