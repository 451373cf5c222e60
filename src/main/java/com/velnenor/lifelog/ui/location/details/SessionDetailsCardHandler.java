/*
 * Shows a details card for one session picked from a list. The card stays hidden until a position
 * is selected; then its header, date and duration, plus optional step, calorie, distance and
 * heart-rate rows, are filled from that session and shown. The owner passes sessions in through
 * setSessionList, which either reselects the previous position or clears the selection.
 * mSelectedPosition is the shared selection state read by the edit and close buttons. The unit
 * preference is read once in the background at construction and used for later distance
 * formatting.
 */
package com.velnenor.lifelog.ui.location.details;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.AppState;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.ui.ActivityEditActivity;
import com.velnenor.lifelog.ui.location.ItemSelectedListener;
import com.velnenor.lifelog.ui.location.LocationTypePicker;
import com.velnenor.lifelog.ui.location.Session;
import com.velnenor.lifelog.ui.widget.ExpandIndicator;
import com.velnenor.lifelog.ui.widget.ExpandableLayout;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SessionDetailsCardHandler {
    private final ImageView mExpandBtn;
    /**
     * Holds a copy of the owner's list: setSessionList clears it and refills it, and positions
     * passed to setSelected index into it.
     */
    private final List<Session> mSessionList = new ArrayList<Session>();
    private final ExpandableLayout mExpandableLayout;

    /**
     * -1 means nothing is selected; it is set only by setSelected and returns to -1 whenever the
     * selection is cleared.
     */
    private int mSelectedPosition = -1;
    /**
     * Stays false until the background preference read completes, so any distance shown before
     * then is formatted with the flag false.
     */
    private boolean mImperialUnits;
    private final View mCardView;
    private final ItemSelectedListener mItemSelectedListener;
    /**
     * Captured once at construction; only sessions that start after this time can show the edit
     * button.
     */
    private final long mFirstTimeForEditing;

    public SessionDetailsCardHandler(final View view, final ItemSelectedListener listener) {
        mItemSelectedListener = listener;
        mFirstTimeForEditing = TimeUtils.getFirstTimeForEditing();

        mCardView = view;
        // Hidden until setSelected is called with a real position.
        mCardView.setVisibility(View.GONE);
        checkImperialUnits(mCardView.getContext());

        // The same indicator is drawn by the expand button and driven by the layout listener, so
        // the arrow follows every expand or collapse.
        final ExpandIndicator indicator = new ExpandIndicator(mCardView.getContext());
        mExpandBtn = (ImageView) mCardView.findViewById(R.id.session_details_expand_collapse);
        mExpandBtn.setImageDrawable(indicator);

        mExpandableLayout = (ExpandableLayout) mCardView.findViewById(R.id.session_details_expandable_layout);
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
        setExpanded(false);

        ImageButton editActivityBtn = (ImageButton) mCardView.findViewById(R.id.session_details_header_edit);
        // setSelected decides later whether this button is visible for the chosen session.
        editActivityBtn.setVisibility(View.GONE);
        editActivityBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button can be tapped only while the card is visible, which means setSelected
                // stored a valid position.
                final Session session = mSessionList.get(mSelectedPosition);

                // Still sessions open the location type picker; every other type opens the
                // activity editor with its data list.
                if (ActivityType.STILL.equals(session.getActivityType())) {
                    final Intent intent = new Intent();
                    intent.setClass(mCardView.getContext(), LocationTypePicker.class);
                    // The context comes from a view rather than necessarily an Activity, and this
                    // flag lets startActivity run from such a context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final LocationType clickedLocationType = session.getLocationType();
                    // Extras are added only when the session already has a location type, so an
                    // unlabelled place opens the picker without presets.
                    if (clickedLocationType != null) {
                        intent.putExtra("location_type", clickedLocationType.getType());
                        intent.putExtra("location_type_name", clickedLocationType.getName());
                        intent.putExtra("location", clickedLocationType.getLocation());
                    }
                    mCardView.getContext().startActivity(intent);
                } else {
                    final Intent intent = new Intent(mCardView.getContext(), ActivityEditActivity.class);
                    intent.putExtra("activity_type", session.getActivityType().getType());
                    intent.putExtra("activity_data_list", (Serializable) session.getActivityDataList());

                    mCardView.getContext().startActivity(intent);
                }

                // Reported after either screen is launched, with the session's activity type id
                // attached to the click event.
                final Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                        EventLabel.EDIT_ACTIVITY_BUTTON, session.getActivityType().getType());
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();

            }
        });

        ImageButton closeButton = (ImageButton) mCardView.findViewById(R.id.session_details_header_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemSelectedListener != null) {
                    // Only reports the close with selected=false and the current position; the
                    // owner is expected to call back into setSelected to hide the card.
                    mItemSelectedListener.itemSelected(false, mSelectedPosition);
                }
            }
        });
    }

    private void checkImperialUnits(final Context context) {
        // Reads the preference off the main thread; onPostExecute runs on the UI thread, so the
        // field is written there.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                // A null context gives false, which means metric.
                return context != null && UserSharedPreferencesHelper.isImperialUnit(context);
            }

            @Override
            protected void onPostExecute(final Boolean imperialUnits) {
                // A null result leaves the field at its previous value.
                if (imperialUnits != null) {
                    mImperialUnits = imperialUnits;
                }
            }
        }.execute();
    }

    private void setExpanded(final boolean expanded) {
        if (mExpandableLayout != null) {
            if (expanded) {
                mExpandableLayout.expand();
            } else {
                mExpandableLayout.collapse();
            }
        }
    }

    /**
     * Either fills and shows the card for the session at position, or clears the selection and
     * hides the card. Passing selected=true with position -1 also clears.
     */
    public void setSelected(final boolean selected, final int position) {

        if (selected && position != -1) {
            boolean hasExpandableContent = false;
            mSelectedPosition = position;
            final Session session = mSessionList.get(position);

            mCardView.findViewById(R.id.session_details_header_bg).setBackgroundColor(
                    session.getActivityType().getPrimaryColor());
            final TextView header = (TextView) mCardView.findViewById(R.id.session_details_header_activity_type);

            // A known location name takes priority over the activity type's title in the header.
            final LocationType locationType = session.getLocationType();
            if (locationType != null) {
                header.setText(locationType.getName());
            } else {
                header
                    .setText(session.getActivityType().getTitleResId());
            }

            ((TextView) mCardView.findViewById(R.id.session_details_header_day)).setText(TimeUtils.getDetailsDisplayDate(
                    session.getStartTime(), mCardView.getContext()));

            ((TextView) mCardView.findViewById(R.id.session_details_duration)).setText(TimeUtils.getTimeFormattedStringWithUnit(
                    mCardView.getContext(), session.getDuration()));

            // Each metric row is shown only when its value is positive. Any shown row marks the
            // card as having expandable content, which decides the expand button later.
            if (session.getSteps() > 0) {
                mCardView.findViewById(R.id.step_count_view).setVisibility(View.VISIBLE);
                ((TextView) mCardView.findViewById(R.id.step_count_value)).setText(String.valueOf(session.getSteps()));

                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.step_count_view).setVisibility(View.GONE);
            }

            if (session.getCalories() > 0) {
                mCardView.findViewById(R.id.calorie_count_view).setVisibility(View.VISIBLE);
                // Calories are rounded to a whole number, so 152.6 becomes "153".
                String strCalories = String.format(Locale.getDefault(), "%d", Math.round(session.getCalories()));
                ((TextView) mCardView.findViewById(R.id.calorie_count_value)).setText(strCalories);

                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.calorie_count_view).setVisibility(View.GONE);
            }

            if (session.getDistance() > 0) {
                mCardView.findViewById(R.id.distance_view).setVisibility(View.VISIBLE);
                final TextView distanceText = (TextView) mCardView.findViewById(R.id.distance_value);
                // The formatted distance must contain a space: the text before the first space
                // goes to the value view and the next part goes to the unit view.
                final String[] distanceWithUnit = PresentationHelper.getDistanceWithUnit(mCardView.getResources(),
                        session.getDistance(),
                        mImperialUnits).split(" ");
                distanceText.setText(distanceWithUnit[0]);

                final TextView unit = (TextView) mCardView.findViewById(R.id.distance_unit);
                unit.setText(distanceWithUnit[1]);

                hasExpandableContent = true;
            } else {
                mCardView.findViewById(R.id.distance_view).setVisibility(View.GONE);
            }

            // Highest and lowest rates are shown only when the average is positive; they are not
            // checked on their own.
            if (session.getAverageHRValue() > 0) {
                (mCardView.findViewById(R.id.activity_heartrate)).setVisibility(View.VISIBLE);

                final TextView averageValue = (TextView) mCardView.findViewById(R.id.average_hr_value);
                averageValue.setText(String.valueOf(session.getAverageHRValue()));

                final TextView maximumValue = (TextView) mCardView.findViewById(R.id.high_hr_value);
                maximumValue.setText(String.valueOf(session.getHighestHRValue()));

                final TextView minimumValue = (TextView) mCardView.findViewById(R.id.low_hr_value);
                minimumValue.setText(String.valueOf(session.getLowestHRValue()));

                hasExpandableContent = true;
            } else {
                (mCardView.findViewById(R.id.activity_heartrate)).setVisibility(View.GONE);
            }

            mCardView.setVisibility(View.VISIBLE);

            // Editing is offered only when the session starts after the editing cutoff, is not
            // IDLE, and the app is in its DEFAULT state.
            if (session.getStartTime() > mFirstTimeForEditing
                    && !ActivityType.IDLE.equals(session.getActivityType())
                    && AppState.getInstance().getState().equals(AppState.State.DEFAULT)) {
                mCardView.findViewById(R.id.session_details_header_edit).setVisibility(View.VISIBLE);
            } else {
                mCardView.findViewById(R.id.session_details_header_edit).setVisibility(View.GONE);
            }

            if (hasExpandableContent) {
                mExpandBtn.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the header layout from shifting when there is
                // nothing to expand.
                mExpandBtn.setVisibility(View.INVISIBLE);
            }

        } else {
            // Clearing collapses the layout, hides the expandable content, resets the position and
            // hides the whole card.
            setExpanded(false);
            mCardView.findViewById(R.id.session_details_expandable_content).setVisibility(View.GONE);
            mSelectedPosition = -1;
            mCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the sessions and either reselects the previous position or clears the selection.
     */
    public void setSessionList(final List<Session> list, final boolean resetFocus) {
        mSessionList.clear();
        mSessionList.addAll(list);

        // With the previous position 3 and a new list of size 3, the check 3 < 3 fails and the
        // selection is cleared. If nothing was selected (-1), setSelected receives -1 and also
        // clears.
        if (!resetFocus && mSelectedPosition < mSessionList.size()) {
            setSelected(true, mSelectedPosition);
        } else {
            setSelected(false, -1);
        }
    }
}
