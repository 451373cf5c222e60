/*
 * Shows progress toward a daily goal as a coloured bar, a percentage, the goal text and an icon
 * that appears once the goal is reached. inflate builds the view from its layout, binds the child
 * views, and stores the activity type and GoalChangedListener. setData derives everything from
 * GraphViewData; when mClearProgress is set it also makes the view open a goal-setting dialog on
 * tap. onDestroy drops the listener and the click handler.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.graph.GoalChangedListener;
import com.velnenor.lifelog.ui.graph.GoalSettingDialogFragment;
import com.velnenor.lifelog.ui.widget.RoundedProgressView;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Graph component showing a progress bar.
 */
public class GraphProgressView extends LinearLayout implements Component {
    /**
     * Tag used both to show the goal dialog and to look it up, so a second tap while it is open
     * does not stack another one.
     */
    private static final String GOAL_DIALOG_TAG = "goal_dialog_tag";

    private RoundedProgressView mProgressBar;
    private TextView mPercentText;
    private ImageView mGoalAchievedIcon;
    private TextView mGoalText;

    private ActivityType mActivityType;
    private GoalChangedListener mListener;

    public static GraphProgressView inflate(ViewGroup parent, ActivityType activityType,
                                            GoalChangedListener listener) {
        GraphProgressView view =
                (GraphProgressView) GraphUtils.inflate(parent, R.layout.graph_progress_layout);
        // Child lookups run after inflation because they search the inflated layout; setData
        // relies on these fields being bound.
        view.initViews(activityType, listener);
        return view;
    }

    private void initViews(ActivityType activityType, GoalChangedListener listener) {
        mActivityType = activityType;
        mGoalText = (TextView) findViewById(R.id.progress_goal);
        mPercentText = (TextView) findViewById(R.id.progress_percentage);
        mProgressBar = (RoundedProgressView) findViewById(R.id.goal_progress);
        mGoalAchievedIcon = (ImageView) findViewById(R.id.goal_achieved_icon);
        mListener = listener;
    }

    public GraphProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(final GraphViewData data) {
        final int goalValue = data.mGoalValue;
        final float currentValue = data.mGraphViewHolder.progress;

        // Integer goal over float current gives float division, e.g. 7500 / 10000 = 0.75. A goal
        // of 0 gives an infinite or NaN ratio, which is only read inside the goalIsSet branches.
        final float progress = currentValue / goalValue;
        final boolean goalIsSet = goalValue > 0;

        final Resources res = getResources();
        final int color = data.mActivityType.getPrimaryColor();

        String goalText;
        String percentageText;
        if (goalIsSet) {
            if (data.mGraphStatsData.mIsTimeFormat) {
                goalText = TimeUtils.getTimeFormattedStringWithUnit(data.mContext, goalValue);
            } else {
                // Non-time goals are formatted by the activity type given to inflate, not the one
                // inside data.
                goalText = PresentationHelper.getValueWithUnit(res, goalValue, mActivityType);
            }
            // The percentage is truncated, not rounded: 0.75 gives "75%", and 0.9995 gives "99%".
            percentageText = PresentationHelper.getValueWithUnit((int) (progress * 100), "%", false);
        } else {
            goalText = PresentationHelper.getValue(0f, false);
            percentageText = PresentationHelper.getValueWithUnit(0f, "%", false);
        }

        mProgressBar.setMainColor(color);
        // The bar's scale is the raw goal and its position the truncated current value, so 7500.9
        // of 10000 draws as 7500.
        mProgressBar.setMaxProgress(goalValue);
        mProgressBar.setProgress((int) currentValue);

        if (goalIsSet) { //Goal set
            mPercentText.setText(percentageText);
            mProgressBar.setEnabled(true);
            mGoalText.setText(goalText);

            //Show goal reached icon with matching color
            if (progress >= 0.999f) {
                Drawable d = ContextCompat.getDrawable(data.mContext, R.drawable.ic_goal_reached);
                // The drawable is wrapped before tinting so the tint goes through the support
                // library and matches the activity colour.
                Drawable wrapped = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrapped, color);

                mGoalAchievedIcon.setImageDrawable(wrapped);
                mGoalAchievedIcon.setVisibility(VISIBLE);
            } else {
                mGoalAchievedIcon.setImageDrawable(null);
                mGoalAchievedIcon.setVisibility(GONE);
            }
        } else { //No goal set
            mPercentText.setText("");

            mProgressBar.setEnabled(false);
            mGoalAchievedIcon.setImageDrawable(null);
            mGoalAchievedIcon.setVisibility(GONE);

            // Without mClearProgress the goal text keeps whatever it last showed.
            if (data.mClearProgress) {
                mGoalText.setText(R.string.goal_settings_set_goal);
            }
        }

        if (data.mClearProgress) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the view's context to be an Activity; any other context
                    // throws ClassCastException here.
                    Activity activity = (Activity)getContext();
                    if (activity != null) {
                        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                        Fragment prev = activity.getFragmentManager().findFragmentByTag(GOAL_DIALOG_TAG);
                        // The transaction is begun before this check but is only used by show, so
                        // an open dialog means the tap does nothing.
                        if (prev == null) {
                            final Event event = EventFactory.createEvent(
                                    EventCategory.INTERACTABLE,
                                    EventAction.CLICK,
                                    EventLabel.EDIT_ACTIVITY_GOAL_BUTTON);
                            // The click is reported to analytics before the dialog opens, and only
                            // when a new dialog is actually shown.
                            Analytics.createBuilder(AnalyticService.GOOGLE)
                                    .setAccountType(AccountType.CLIENT)
                                    .addUserEvent(event)
                                    .reportEvents();
                            GoalSettingDialogFragment newFragment = GoalSettingDialogFragment.newInstance(
                                    data.mGoalValue,
                                    data.mActivityType.getGoalUnit(),
                                    data.mActivityType.getType());
                            // Passes the current mListener at tap time, so after onDestroy any
                            // dialog opened would get null.
                            newFragment.setDataChangeListener(mListener);
                            newFragment.show(ft, GOAL_DIALOG_TAG);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        //nothing to update
    }

    @Override
    public void onDestroy() {
        mListener = null;
        setOnClickListener(null);
    }
}
