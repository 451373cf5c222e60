/*
 * Drives a session-details card over a private copy of a segment list. setSelected fills the
 * header, duration and the optional steps, calories, distance and heart-rate rows from one
 * segment, or hides the card. setSessionList replaces the list and reapplies or clears the
 * selection, so it must run before setSelected is given a position. The edit button reads
 * mSelectedPosition and opens either the location-type picker (STILL segments) or the activity
 * editor, then reports an analytics click. The close button passes the current position to the
 * listener with false, and the expand indicator follows the expandable layout's state changes.
 */
package com.velnenor.lifelog.ui.location;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.ActivityEditActivity;
import com.velnenor.lifelog.ui.widget.ExpandIndicator;
import com.velnenor.lifelog.ui.widget.ExpandableLayout;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes care of the view logic for the details card.
 */
class SessionDetailsCardHandler {

    private final View mCardView;
    private final List<ActivitySegment> mItemList = new ArrayList<>();
    private final ExpandableLayout mExpandableLayout;
    /**
     * -1 means no selection; the hide branch of setSelected resets it to -1, and setSessionList
     * reapplies whatever value it holds.
     */
    private int mSelectedPosition = -1;
    private final ImageView mExpandBtn;
    private final ItemSelectedListener mItemSelectedListener;
    /**
     * Read once at construction, so later changes to the first editable time are not seen by this
     * card; setSelected shows the edit button only for segments starting after it.
     */
    private final long mFirstTimeForEditing;

    SessionDetailsCardHandler(final View cardView, final ItemSelectedListener itemSelectedListener) {
        mItemSelectedListener = itemSelectedListener;
        mFirstTimeForEditing = TimeUtils.getFirstTimeForEditing();

        mCardView = cardView;
        // Stays hidden until setSelected shows an item.
        mCardView.setVisibility(View.GONE);

        final ExpandIndicator indicator = new ExpandIndicator(mCardView.getContext());
        mExpandBtn = (ImageView) mCardView.findViewById(R.id.session_details_expand_collapse);
        mExpandBtn.setImageDrawable(indicator);

        mExpandableLayout = (ExpandableLayout) mCardView.findViewById(R.id.session_details_expandable_layout);
        // The indicator animates with the same duration the layout uses, so the arrow and the
        // content move together.
        mExpandableLayout.setListener(new ExpandableLayout.OnStateChangedListener() {
            @Override
            public void onExpand(final long animationDuration) {
                indicator.setState(true, animationDuration);
            }

            @Override
            public void onCollapse(final long animationDuration) {
                indicator.setState(false, animationDuration);
            }
        });
        // Starts collapsed so the indicator drawable and the layout begin in the same state.
        setExpanded(false);

        final ImageButton editActivityBtn = (ImageButton) mCardView.findViewById(R.id.session_details_header_edit);
        // Hidden until setSelected decides for each item whether it may be edited.
        editActivityBtn.setVisibility(View.GONE);

        editActivityBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The button can only be clicked while the card is visible, and setSelected only
                // shows the card after storing a valid position, so the index is set here.
                final ActivitySegment item = mItemList.get(mSelectedPosition);

                if (ActivityType.STILL.equals(item.getActivityType())) {
                    final Intent intent = new Intent();
                    intent.setClass(mCardView.getContext(), LocationTypePicker.class);
                    // Needed so the start works even when the view's context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final LocationType clickedLocationType = item.getLocationType();
                    // A STILL segment with no location type still opens the picker, just without
                    // any extras.
                    if (clickedLocationType != null) {
                        intent.putExtra("location_type", clickedLocationType.getType());
                        intent.putExtra("location_type_name", clickedLocationType.getName());
                        intent.putExtra("location", clickedLocationType.getLocation());
                    }

                    mCardView.getContext().startActivity(intent);
                } else {
                    final Intent intent = new Intent(mCardView.getContext(), ActivityEditActivity.class);
                    intent.putExtra("activity_type", item.getActivityType().getType());
                    // The cast requires the segment's list implementation to be Serializable, or
                    // the extra cannot be stored.
                    intent.putExtra("activity_data_list", (Serializable) item.getActivityDatas());

                    mCardView.getContext().startActivity(intent);
                }

                // Sent after either screen has been started, labelled with the segment's activity
                // type.
                final Event event = EventFactory.createEvent(
                        EventCategory.INTERACTABLE, EventAction.CLICK, EventLabel.EDIT_ACTIVITY_BUTTON,
                        item.getActivityType().getType());
                Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            }

        });

        final ImageButton closeButton = (ImageButton) mCardView.findViewById(R.id.session_details_header_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mItemSelectedListener != null) {
                    // Only notifies the listener with false and the current position; the card
                    // itself is not hidden here.
                    mItemSelectedListener.itemSelected(false, mSelectedPosition);
                }
            }
        });
    }

    /**
     * Guards against the layout not being found in the card view.
     */
    private void setExpanded(final boolean expand) {
        if (mExpandableLayout != null) {
            if (expand) {
                mExpandableLayout.expand();
            } else {
                mExpandableLayout.collapse();
            }
        }
    }

    /**
     * Selects the item on position {@code position} inside the {@code mItemList}
     * and updates the views to show the information inside the item.
     *
     * @param showView {@code true} to select the item and update the view. <br>
     *                 {@code false} to reset the selected item and hide the view.
     * @param position The item position.
     */
    void setSelected(final boolean showView, final int position) {
        // Position -1 is treated as a hide request even when showView is true.
        if (showView && position != -1) {
            boolean hasExpandableContent = false;
            mSelectedPosition = position;

            final ActivitySegment item = mItemList.get(position);

            final View headerBg = mCardView.findViewById(R.id.session_details_header_bg);
            headerBg.setBackgroundColor(item.getActivityType().getPrimaryColor());

            final TextView headerView = (TextView) mCardView.findViewById(R.id.session_details_header_activity_type);

            final LocationType locationType = item.getLocationType();
            // STILL segments with a known place show the place name; every other segment shows its
            // activity title.
            if (item.getActivityType() == ActivityType.STILL && locationType != null) {
                headerView.setText(locationType.getName());
            } else {
                headerView.setText(item.getActivityType().getTitleResId());
            }

            final TextView headerDayView = (TextView) mCardView.findViewById(R.id.session_details_header_day);
            headerDayView.setText(TimeUtils.getDetailsDisplayDate(item.getFromTime(), mCardView.getContext()));

            final TextView durationView = (TextView) mCardView.findViewById(R.id.session_details_duration);
            // The duration is toTime minus fromTime in milliseconds, formatted with its unit.
            durationView.setText(TimeUtils.getMillisecondsFormattedStringWithUnit(mCardView.getContext(),
                    item.getToTime() - item.getFromTime()));

            final List<ActivityData> activityDataList = item.getActivityDatas();
            int steps = 0;
            float calories = 0.0f;
            float distance = 0.0f;

            // Only PhysicalData entries count, summed across the whole list; for example, two
            // entries with 1200 and 800 steps show 2000.
            for (ActivityData activityData : activityDataList) {
                if (activityData instanceof PhysicalData) {
                    final PhysicalData physicalData = (PhysicalData) activityData;
                    steps += physicalData.getTotalStepCount();
                    calories += physicalData.getTotalAEECalories();
                    distance += physicalData.getDistanceValueInMeters();
                }
            }

            // Each metric row is shown only when its total is positive, and any row shown marks
            // the card as having expandable content.
            if (steps > 0) {
                mCardView.findViewById(R.id.step_count_view).setVisibility(View.VISIBLE);
                final TextView tv = (TextView) mCardView.findViewById(R.id.step_count_value);
                tv.setText(String.valueOf(steps));
                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.step_count_view).setVisibility(View.GONE);
            }

            if (calories > 0) {
                mCardView.findViewById(R.id.calorie_count_view).setVisibility(View.VISIBLE);
                // Rounded to the nearest whole number, so 12.4 shows 12 and 12.5 shows 13.
                final String strCalories = String.format(Locale.getDefault(), "%d", Math.round(calories));
                final TextView tv = (TextView) mCardView.findViewById(R.id.calorie_count_value);
                tv.setText(strCalories);
                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.calorie_count_view).setVisibility(View.GONE);
            }

            if (distance > 0) {
                mCardView.findViewById(R.id.distance_view).setVisibility(View.VISIBLE);
                final TextView distanceTV = (TextView) mCardView.findViewById(R.id.distance_value);
                boolean isImperial = User.getUser(mCardView.getContext()).getUnitSystem()
                        == UserProfileContract.UnitSystem.IMPERIAL;
                String distValue = PresentationHelper.getDistanceWithUnit(
                        mCardView.getResources(), distance, isImperial);
                // Expects the helper to return the value and unit separated by a single space; the
                // first part goes to the value view and the second to the unit view.
                String[] splitValue = distValue.split(" ");
                distanceTV.setText(splitValue[0]);
                final TextView distanceUnitTV = (TextView) mCardView.findViewById(R.id.distance_unit);
                distanceUnitTV.setText(splitValue[1]);
                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.distance_view).setVisibility(View.GONE);
            }

            final HeartRateStats hrStats = item.getHeartRateStats();
            // Shown only when the average is positive; max and min are displayed as stored,
            // without their own check.
            if (hrStats != null && hrStats.getAverage() > 0) {
                LinearLayout hrView = (LinearLayout) mCardView.findViewById(R.id.activity_heartrate);
                hrView.setVisibility(View.VISIBLE);

                final TextView avgValueTV = (TextView) mCardView.findViewById(R.id.average_hr_value);
                avgValueTV.setText(String.valueOf(hrStats.getAverage()));

                final TextView maxValueTV = (TextView) mCardView.findViewById(R.id.high_hr_value);
                maxValueTV.setText(String.valueOf(hrStats.getMax()));

                final TextView minValueTV = (TextView) mCardView.findViewById(R.id.low_hr_value);
                minValueTV.setText(String.valueOf(hrStats.getMin()));
                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.activity_heartrate).setVisibility(View.GONE);
            }

            mCardView.setVisibility(View.VISIBLE);
            // Editable only if the segment starts strictly after the first editable time and is
            // not of type OTHER.
            if (item.getFromTime() > mFirstTimeForEditing
                    && !ActivityType.OTHER.equals(item.getActivityType())) {
                mCardView.findViewById(R.id.session_details_header_edit).setVisibility(View.VISIBLE);
            } else {
                mCardView.findViewById(R.id.session_details_header_edit).setVisibility(View.GONE);
            }

            if (hasExpandableContent) {
                mExpandBtn.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the header.
                mExpandBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            // Collapses the layout and hides its content before the card itself is hidden.
            setExpanded(false);
            mCardView.findViewById(R.id.session_details_expandable_content).setVisibility(View.GONE);
            // With the position back at -1, a later setSessionList that keeps the selection still
            // ends in this hide branch.
            mSelectedPosition = -1;
            mCardView.setVisibility(View.GONE);
        }
    }

    /**
     * The caller's list is copied, not kept. If the selection is kept, the current position is
     * applied again to the new list. With no selection (-1), this ends in the hide branch. A
     * position past the new end clears the selection and hides the card.
     */
    void setSessionList(final List<ActivitySegment> itemList, final boolean selectionCleared) {
        mItemList.clear();
        mItemList.addAll(itemList);
        if (!selectionCleared && mSelectedPosition < mItemList.size()) {
            setSelected(true, mSelectedPosition);
        } else {
            setSelected(false, -1);
        }
    }

}
