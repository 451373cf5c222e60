/*
 * Lists a fixed set of debug commands and runs one when its row is tapped. The constructor fills
 * mData with NotificationActionType names and local command strings. getView shows each string as
 * a TextView and binds a click listener that reads the row's string back and picks a branch by
 * case-insensitive match. Notification-state commands go through
 * NotificationHandlerManager.update, and sleep commands go through DebugNotificationUtils or
 * NotificationUtils preference calls. Goal commands build dummy GoalWrapper lists for
 * NotificationUtils.
 */
package com.velnenor.lifelog.debug.notifications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.logger.notification.NotificationActionType;
import com.velnenor.lifelog.logger.notification.NotificationHandlerManager;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class DebugNotificationsAdapter extends BaseAdapter {

    /**
     * Command labels with no NotificationActionType of their own. They serve both as the row text
     * and as the keys matched in the click listener.
     */
    private static final String SLEEP_ADD = "SLEEP_ADD";
    private static final String SLEEP_RESET = "SLEEP_RESET";
    private static final String CLEAR_ALL = "CLEAR_ALL";
    private static final String SLEEP_NOT_DETECTED = "SLEEP_NOT_DETECTED";
    private static final String GOAL_ADD = "GOAL_ADD";
    private static final String GOALS_ADD = "GOALS_ADD";
    private static final String GOALS_REMOVE = "GOALS_REMOVE";

    /**
     * Row order is set once in the constructor. The listener matches by string, not by position,
     * so reordering rows needs no change in getView.
     */
    private final List<String> mData = new ArrayList<String>();
    private final Context mContext;
    /**
     * One manager per adapter, used by the four rows that map to a NotificationActionType.
     */
    private final NotificationHandlerManager mNotificationHandlerManager;

    public DebugNotificationsAdapter(Context context) {
        mContext = context;


        // Position 0. CLEAR_ALL sits at position 1, so the row order differs from the order of the
        // branches in the listener.
        mData.add(NotificationActionType.SERVICE_STATE_CHANGED.name());
        mData.add(CLEAR_ALL);
        mData.add(NotificationActionType.STAMINA_MODE_AFFECTS_LIFELOG.name());
        mData.add(NotificationActionType.STAMINA_MODE_NO_AFFECT.name());

        mData.add(SLEEP_ADD);
        mData.add(SLEEP_RESET);
        mData.add(SLEEP_NOT_DETECTED);

        mData.add(GOAL_ADD);
        mData.add(GOALS_ADD);
        mData.add(GOALS_REMOVE);
        mNotificationHandlerManager = new NotificationHandlerManager(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Size and padding are set only when a row is created. Recycled rows keep them, so only
        // the text and the listener need rebinding.
        if (view == null) {
            view = new TextView(mContext);
            ((TextView) view).setTextSize(22);
            view.setPadding(10, 10, 10, 10);
        }
        // Text and listener are bound on every call so recycled rows match their position
        ((TextView) view).setText(getItem(position).toString());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read at click time from the captured position, so position 4 gives SLEEP_ADD.
                final String menuItem = getItem(position).toString();
                if (menuItem.equalsIgnoreCase(
                        NotificationActionType.SERVICE_STATE_CHANGED.name())) {

                    mNotificationHandlerManager.update(
                            NotificationActionType.SERVICE_STATE_CHANGED);
                } else if (menuItem.equalsIgnoreCase(
                        NotificationActionType.STAMINA_MODE_AFFECTS_LIFELOG.name())) {

                    mNotificationHandlerManager.update(
                            NotificationActionType.STAMINA_MODE_AFFECTS_LIFELOG);
                } else if (menuItem.equalsIgnoreCase(
                        NotificationActionType.STAMINA_MODE_NO_AFFECT.name())) {

                    mNotificationHandlerManager.update(
                            NotificationActionType.STAMINA_MODE_NO_AFFECT);
                } else if (menuItem.equalsIgnoreCase(CLEAR_ALL)) {
                    // CLEAR_ALL has no enum constant of its own and is sent as
                    // ALL_NOTIFICATION_REMOVED.
                    mNotificationHandlerManager.update(
                            NotificationActionType.ALL_NOTIFICATION_REMOVED);
                } else if (menuItem.equalsIgnoreCase(SLEEP_ADD)) {
                    DebugNotificationUtils.addSleepNotification(mContext);
                } else if (menuItem.equalsIgnoreCase(SLEEP_NOT_DETECTED)) {
                    DebugNotificationUtils.alarmSleepCheck(mContext);
                } else if (menuItem.equalsIgnoreCase(SLEEP_RESET)) {
                    // Resets three separate pieces of stored sleep-notification state: the dismiss
                    // count, the not-detected block flag and the last auto-sleep notification end
                    // time.
                    Toast.makeText(mContext, "SLEEP_RESET", Toast.LENGTH_SHORT).show();
                    NotificationUtils.resetSleepNotificationDismissCount(mContext);
                    NotificationUtils.setSleepNotDetectedNotificationBlocked(mContext, false);
                    SharedPreferencesHelper.saveLastAutoSleepNotificationEndTime(mContext, -1L);
                } else if (menuItem.equalsIgnoreCase(GOAL_ADD)) {
                    List<GoalWrapper> list = new ArrayList<GoalWrapper>();

                    // One calories goal built with the current time and a current value of 1000,
                    // the same number passed as its first argument.
                    GoalWrapper dummy = new GoalWrapper(
                            1000, ActivityType.CALORIES.getType(),
                            true, System.currentTimeMillis(), 0);

                    dummy.setCurrentValue(1000.f);
                    list.add(dummy);
                    NotificationUtils.updateGoalNotificationIfEnabled(mContext, list);
                } else if (menuItem.equalsIgnoreCase(GOALS_ADD)) {
                    // Create 2 dummies
                    List<GoalWrapper> list = new ArrayList<GoalWrapper>();

                    GoalWrapper dummy = new GoalWrapper(
                            1000, ActivityType.CALORIES.getType(),
                            true, System.currentTimeMillis(), 0);

                    dummy.setCurrentValue(1000.f);
                    list.add(dummy);

                    // The variable is reused, but the calories wrapper already in the list is
                    // unaffected, so the list ends with one calories entry and one steps entry.
                    dummy = new GoalWrapper(
                            1000, ActivityType.STEPS.getType(),
                            true, System.currentTimeMillis(), 0);

                    dummy.setCurrentValue(1000.f);
                    list.add(dummy);
                    NotificationUtils.updateGoalNotificationIfEnabled(mContext, list);
                } else if (menuItem.equalsIgnoreCase(GOALS_REMOVE)) {
                    // Remove dummies
                    NotificationUtils.updateGoalNotificationIfEnabled(mContext, null);
                }
            }
        });
        return view;
    }


}
