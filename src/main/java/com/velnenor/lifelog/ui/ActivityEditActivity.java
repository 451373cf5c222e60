/*
 * Lets the user give a group of logged activity records a new type, or delete them all. The
 * records, their original type and an optional preselected type come from the intent extras, or
 * from saved state after recreation. The inner adapter draws a radio mark on the selected row and
 * also marks that row checked on the ListView, so getCheckedItemPosition later yields the user's
 * choice. The done item sends one change request per record through DataRetriever. The delete
 * button asks for confirmation first, then deletes each record. Both paths report an analytics
 * event and close the screen.
 */
package com.velnenor.lifelog.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.utils.TintUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that is responsible for generating
 * the UI of editing a movement.
 */
public class ActivityEditActivity extends AppCompatActivity {

    /**
     * Key to add type of activity to intent.
     */
    public static final String INTENT_EXTRA_ACTIVITY_TYPE =
            "activity_type";

    /**
     * Key to add selected type of activity to intent.
     */
    private static final String INTENT_EXTRA_SELECTED_ACTIVITY_TYPE =
            "selected_activity_type";

    /**
     * Key to add {@link ActivityData}
     * list to be edited upon to intent
     */
    public static final String INTENT_EXTRA_ACTIVITY_DATA_LIST =
            "activity_data_list";

    /**
     * Its checked item position is what saving state and applying the change read as the chosen
     * type.
     */
    private ListView mListView;

    /**
     * Type the records had when the screen opened; kept across recreation and used in the
     * analytics labels.
     */
    private ActivityType mActivityType;

    /**
     * Type to preselect in the list; equals mActivityType unless the bundle holds a selected type,
     * which onSaveInstanceState writes.
     */
    private ActivityType mSelectedActivityType;

    /**
     * List rows map one to one onto this array, so a checked position indexes it directly.
     */
    private ActivityType[] mActivityTypes;

    /**
     * Records to act on: every one gets the same new type or is deleted, and the whole list is
     * kept in saved state as a Serializable.
     */
    private List<ActivityData> mActivityDataList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_edit_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close);
            actionBar.setTitle(R.string.edit_activty_action);
        }
        mActivityTypes = ActivityType.getEditableActivityTypes();

        // Saved state wins over the intent, so a recreated screen restores the user's last pick
        // rather than the caller's initial values.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            mActivityType = ActivityType.getActivityType(bundle.getString(INTENT_EXTRA_ACTIVITY_TYPE));

            // Absent on first launch, in which case the original type is preselected.
            String selectedType = bundle.getString(INTENT_EXTRA_SELECTED_ACTIVITY_TYPE);
            if (selectedType != null) {
                mSelectedActivityType = ActivityType.getActivityType(selectedType);
            } else {
                mSelectedActivityType = mActivityType;
            }

            // Cast to ArrayList, so the caller must put an ArrayList of ActivityData under this
            // key.
            mActivityDataList = (ArrayList<ActivityData>) bundle.getSerializable(INTENT_EXTRA_ACTIVITY_DATA_LIST);
        }
        mListView = (ListView) findViewById(R.id.activity_edit_activity_list);
        LayoutInflater inflater = getLayoutInflater();
        // The adapter turns the selected type into a row index; if the type is not among the
        // editable ones, row 0 is selected.
        final EditActivityAdapter adapter = new EditActivityAdapter(mActivityTypes, mSelectedActivityType, inflater);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only moves the adapter's mark; the redraw it triggers calls setItemChecked in
                // getView, which is what the ListView reports later.
                adapter.setSelectedPosition(position);
            }
        });

        View deleteButton = findViewById(R.id.delete_activity_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the list read in onCreate; nothing is deleted until the dialog's positive
                // button is pressed.
                actionDelete(mActivityDataList);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the checked row rather than mSelectedActivityType, so a pick made after onCreate
        // survives recreation.
        ActivityType selectedActivityType = mActivityTypes[mListView.getCheckedItemPosition()];
        outState.putString(INTENT_EXTRA_ACTIVITY_TYPE, mActivityType.getType());
        outState.putString(INTENT_EXTRA_SELECTED_ACTIVITY_TYPE, selectedActivityType.getType());
        // Read back in onCreate with a cast to ArrayList.
        outState.putSerializable(INTENT_EXTRA_ACTIVITY_DATA_LIST, (Serializable) mActivityDataList);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.done_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.activity_edit_done: {
                actionDone();
                result = true;
                break;
            }
            case android.R.id.home: {
                // Up/close leaves without sending any change.
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Applies the checked type to every record, reports the change, then closes.
     */
    private void actionDone() {
        ActivityType selectedActivityType = mActivityTypes[mListView.getCheckedItemPosition()];
        for (ActivityData data: mActivityDataList) {
            // Each record gets its own DataRetriever and request; upper-casing with Locale.US
            // keeps the sent type independent of the device locale.
            DataRetriever dataRetriever = new DataRetriever(getApplicationContext());
            dataRetriever.changeActivity(data.getServerId(), selectedActivityType.getType()
                    .toUpperCase(Locale.US));
        }
        // The label pairs the opening type with the chosen one; with getType() values a and b it
        // reads "FROM a TO b", and it is sent even when both are the same.
        Event event = EventFactory.createEvent(EventCategory.ACTIVITIES,
                EventAction.CHANGE, "FROM " + mActivityType.getType() + " TO " + selectedActivityType.getType());
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event).reportEvents();

        finish();
    }

    /**
     * The click is reported at once, even if the user then cancels.
     */
    private void actionDelete(final List<ActivityData> activityDataList) {
        Event statisticEvent = EventFactory.createEvent(EventCategory.INTERACTABLE,
                EventAction.CLICK, EventLabel.DELETE_ACTIVITY_BUTTON);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(statisticEvent).reportEvents();
        // Runs only for the positive button: one delete request per record, then a delete event
        // labeled with the original type, then the screen closes.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (ActivityData data: activityDataList) {
                    DataRetriever dataRetriever = new DataRetriever(getApplicationContext());
                    dataRetriever.deleteActivity(data.getServerId());
                }
                Event event = EventFactory.createEvent(EventCategory.ACTIVITIES,
                        EventAction.DELETE, mActivityType.getType());
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event).reportEvents();
                finish();
            }
        };
        showDeleteConfirmationDialog(dialogClickListener);
    }

    /**
     * The negative button has no listener, so cancelling just dismisses the dialog and leaves the
     * records untouched.
     */
    private void showDeleteConfirmationDialog(final DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_activity_title)
                .setMessage(R.string.delete_activity_details)
                .setPositiveButton(R.string.bookmark_delete_button, positiveListener)
                .setNegativeButton(R.string.cancel_button, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adapter over a fixed type array that tracks one selected row; position, item id and array
     * index are the same number.
     */
    private static class EditActivityAdapter extends BaseAdapter implements ListAdapter {
        private final ActivityType[] mActivities;

        /**
         * Stays 0 when no element equals the preselected type; e.g., array A, B, C with B selected
         * gives 1.
         */
        private int mSelectedPosition;

        private final LayoutInflater mInflater;

        EditActivityAdapter(final ActivityType[] activities, final ActivityType selectedActivity, LayoutInflater inflater) {
            // Both arguments are required; selectedActivity may be null and then simply matches
            // nothing.
            if (activities == null || inflater == null) {
                throw new IllegalArgumentException("Null argument not allowed");
            }
            mActivities = activities;
            for (int i = 0; i < mActivities.length; i++) {
                if (mActivities[i].equals(selectedActivity)) {
                    mSelectedPosition = i;
                    break;
                }
            }
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mActivities.length;
        }

        @Override
        public Object getItem(final int position) {
            // Positions past the end yield null instead of throwing.
            return mActivities.length > position ? mActivities[position] : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each bind
            // starts from a fresh layout.
            View item = null;
            if (position < mActivities.length) {
                ActivityType activity = mActivities[position];
                item = mInflater.inflate(R.layout.activity_edit_item_view, parent, false);

                ImageView imageView = (ImageView) item.findViewById(R.id.activity_edit_item_view_image);
                imageView.setImageResource(activity.getIconResourceId(false));
                // This is the same view as imageView: the icon becomes its image and the type's
                // primary color tints its background.
                ImageView activityImageView =
                        (ImageView) item.findViewById(R.id.activity_edit_item_view_image);
                TintUtils.tintViewBackgroundWithActivityColor(activityImageView,
                        activity.getPrimaryColor());
                TextView textView = (TextView) item.findViewById(R.id.activity_edit_item_view_text);
                textView.setText(activity.getTitleResId());

                RadioButton radioButton = (RadioButton) item.findViewById(R.id.activity_edit_item_view_radio_button);
                // The radio state comes from mSelectedPosition, not from the ListView's own check
                // state.
                radioButton.setChecked(position == mSelectedPosition);

                // Mirrors the selection into the ListView so getCheckedItemPosition matches what
                // is drawn; the cast requires the parent to be a ListView.
                if (parent != null) {
                    ((ListView) parent).setItemChecked(position, position == mSelectedPosition);
                }
            }
            return item;
        }

        void setSelectedPosition(final int selectedPosition) {
            // notifyDataSetChanged redraws the visible rows, so the old radio clears and the new
            // one is marked.
            mSelectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }
}
