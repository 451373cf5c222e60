/*
 * Shows one tinted icon for each distinct physical activity type found in the graph data. Built
 * from a layout through inflate, it rebuilds its icons from the physical data on every setData
 * call. The visibility and destroy callbacks do nothing.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.model.ActivityType;

import java.util.HashSet;
import java.util.Set;

/**
 * Class representing the activity view of the graph screen
 */
public class GraphActivityView extends LinearLayout implements Component {

    /**
     * Relies on the root of graph_activity_layout being a GraphActivityView; any other root makes
     * the cast throw ClassCastException.
     */
    public static GraphActivityView inflate(ViewGroup container) {
        return (GraphActivityView) GraphUtils.inflate(container, R.layout.graph_activity_layout);
    }

    public GraphActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDestroy() { /* Nothing needed for this screen */ }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) { /* Nothing needed for this screen */ }

    @Override
    public void setData(GraphViewData data) {
        // Clears the icons of an earlier call, so new data replaces them instead of adding to them.
        removeAllViews();
        // Records types already handled so each type gets at most one icon, placed in the order of
        // its first appearance; for example WALKING, RUNNING, WALKING gives two icons, walking and
        // then running.
        Set<ActivityType> dataTypes = new HashSet<>();
        for (ActivityData activityData : data.mPhysicalData) {
            ActivityType type = ActivityType.getActivityType(activityData);
            // OTHER is skipped entirely, while a type with no case in the switch is still added to
            // the set but adds no icon.
            if (!ActivityType.OTHER.equals(type) && !dataTypes.contains(type)) {
                dataTypes.add(type);
                int color = type.getPrimaryColor();
                switch (type) {
                    case RUNNING:
                        GraphUtils.addActivityIcon(this, color, R.drawable.act_running);
                        break;
                    case WALKING:
                        GraphUtils.addActivityIcon(this, color, R.drawable.act_walking);
                        break;
                    case TRANSPORTATION:
                        GraphUtils.addActivityIcon(this, color, R.drawable.act_transportation);
                        break;
                    case BICYCLE:
                        GraphUtils.addActivityIcon(this, color, R.drawable.act_cycling);
                        break;
                    case SLEEP:
                        GraphUtils.addActivityIcon(this, color, R.drawable.act_sleep);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
