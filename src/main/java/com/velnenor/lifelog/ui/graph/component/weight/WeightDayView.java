/*
 * Builds the weight day screen from a header card and a goal limit view. Each Component call
 * (setData, visibility changes, onDestroy) is forwarded to both children in the order they were
 * added. The view also acts as the limit view's goal listener and stores a changed goal through
 * WeightStorage.
 */
package com.velnenor.lifelog.ui.graph.component.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.weight.WeightStorage;
import com.velnenor.lifelog.ui.graph.GoalChangedListener;
import com.velnenor.lifelog.ui.graph.component.Component;
import com.velnenor.lifelog.ui.graph.component.GraphLimitView;
import com.velnenor.lifelog.ui.graph.component.GraphUtils;
import com.velnenor.lifelog.ui.graph.component.GraphViewData;

import java.util.ArrayList;
import java.util.List;

public class WeightDayView extends LinearLayout implements GoalChangedListener, Component {

    /**
     * Filled only by initView; until then every forwarded call does nothing.
     */
    private final List<Component> mComponents = new ArrayList<Component>();

    public WeightDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static WeightDayView inflate(ViewGroup container) {
        WeightDayView view = (WeightDayView)GraphUtils.inflate(container, R.layout.weight_day_layout);
        // Must run before setData, because the children are created here rather than in the
        // constructor.
        view.initView();
        return view;
    }

    @Override
    public void setData(GraphViewData data) {
        for (Component component : mComponents) {
            component.setData(data);
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
        for (Component component : mComponents) {
            component.onVisibleToUserChanged(visible);
        }
    }

    @Override
    public void onDestroy() {
        for (Component component : mComponents) {
            component.onDestroy();
        }
    }

    private void initView() {
        ViewGroup componentLayout = (ViewGroup)findViewById(R.id.weight_day_content);
        mComponents.add(WeightHeaderView.inflate(componentLayout));
        // Passing this registers the view as the goal listener, so goal edits arrive in
        // onGoalChanged.
        mComponents.add(GraphLimitView.inflate(componentLayout, this, ActivityType.WEIGHT));
    }

    @Override
    public void onGoalChanged(float goalInKg) {
        Context context = getContext();
        // The goal is stored in kilograms as received, with no unit conversion here.
        WeightStorage.setUserWeightGoal(context, goalInKg);
    }
}
