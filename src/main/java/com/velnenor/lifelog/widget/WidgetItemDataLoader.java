/*
 * Caches the goal items that the widget tiles display, shared by all callers through one lazily
 * created instance. update rebuilds the list from the goal progress content provider via
 * getOrderedGoals, skipping OTHER and choosing each tile's icon. getSize and getItem then serve
 * the list by position. getOrderedGoals also feeds the configuration screen, so both show the same
 * set in the same order.
 */
package com.velnenor.lifelog.widget;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.GoalProviderAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetItemDataLoader {

    private static WidgetItemDataLoader sInstance;
    private final List<WidgetItemData> mWidgetItems;

    private WidgetItemDataLoader() {
        mWidgetItems = new ArrayList<>();
    }

    public static synchronized WidgetItemDataLoader getInstance(){
        if( sInstance == null ){
            sInstance = new WidgetItemDataLoader();
        }
        return sInstance;
    }

    public void clear(){
        mWidgetItems.clear();
    }

    public int getSize(){
        return mWidgetItems.size();
    }

    public WidgetItemData getItem(int position){
        // Returns null for any position outside the list instead of throwing.
        return position >= 0 && position < mWidgetItems.size() ? mWidgetItems.get(position) : null;
    }

    public void update(Context context) {
        Logger.d(getClass().getSimpleName() + " loadWidgetItems called.");
        List<GoalWrapper> goalWrappers = getOrderedGoals(context);
        // The list is cleared only after the query, so the old items stay readable while the
        // provider is read.
        mWidgetItems.clear();

        for (GoalWrapper goalWrapper : goalWrappers) {
            ActivityType activityType = goalWrapper.getActivityType();
            if (activityType != ActivityType.OTHER) {
                float goalProgress = goalWrapper.getCurrentValue();
                Goal goal = goalWrapper.getGoalObj();
                // A missing goal object counts as a target of 0.
                int target = goal == null ? 0 : goal.getGoal();
                int resId = ActivityType.HEARTRATE.getType().equals(activityType.getType()) ?
                        R.drawable.act_bodyeffort :
                        activityType.getIconResourceId(target != 0 && target <= goalProgress);
                mWidgetItems.add(new WidgetItemData(
                        goalProgress, target, activityType, resId));
            }
        }
    }

    public List<GoalWrapper> getOrderedGoals(Context context) {
        List<GoalWrapper> result = new ArrayList<>();
        List<GoalWrapper> originalList = new ArrayList<>();
        Cursor cursor = context.getContentResolver()
                .query(GoalProviderAPI.URI_GOAL_PROGRESS, null, null, null, null);
        if (cursor != null) {
            try {
                // Each row supplies category, progress and goal; the goal is truncated to int,
                // e.g. 7500.9 becomes 7500.
                int categoryIndex = cursor.getColumnIndex("category");
                int progressIndex = cursor.getColumnIndex("progress");
                int goalIndex = cursor.getColumnIndex("goal");

                while (cursor.moveToNext()) {
                    float goalValue = cursor.getFloat(goalIndex);
                    float progressValue = cursor.getFloat(progressIndex);
                    String category = cursor.getString(categoryIndex);
                    GoalWrapper goalWrapper =
                            new GoalWrapper((int) goalValue, category, true, 0, 0);
                    goalWrapper.setCurrentValue(progressValue);
                    originalList.add(goalWrapper);
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        Iterator<GoalWrapper> checkIterator = originalList.iterator();
        while (checkIterator.hasNext()) {
            GoalWrapper next = checkIterator.next();
            // Drops types that are not widget-tile types before ordering.
            if (!ActivityType.isWidgetTileActivityType(next.getActivityType())) {
                checkIterator.remove();
            }
        }

        ArrayList<ActivityType> sortedActivityTypes = WidgetPreferences
                .getInstance(context).getOrderedActivityTypes();

        // Worked example: saved order A, B with rows B, C, A gives A, B here, then C is appended;
        // saved types with no row are skipped, and only the first row of each saved type is moved.
        for (ActivityType activityType : sortedActivityTypes) {
            Iterator<GoalWrapper> iterator = originalList.iterator();
            while (iterator.hasNext()) {
                GoalWrapper next = iterator.next();
                if (next.getActivityType().equals(activityType)) {
                    iterator.remove();
                    result.add(next);
                    break;
                }
            }
        }

        // Rows whose type is not in the saved order follow in provider order.
        result.addAll(originalList);
        return result;
    }
}
