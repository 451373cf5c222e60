/*
 * A card that picks its graph components from its activity type and view type, then forwards every
 * Component call to them in list order. It must be created through inflate, since initView sets
 * the type fields and fills the component list; a card made any other way has no components and a
 * null type. Header and data components always come first, and the extras depend on the type and
 * view type. setData stamps the card's type and view type onto the data object before handing it
 * to the components.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;

import java.util.ArrayList;
import java.util.List;

public class GraphCardView extends CardView implements Component {
    /**
     * Filled once in initView; calls reach the components in this order.
     */
    private final List<Component> mComponents = new ArrayList<>();

    private ActivityType mActivityType;
    private int mViewType;

    public GraphCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static GraphCardView inflate(ViewGroup container, ActivityType activityType, int viewType) {
        GraphCardView view = (GraphCardView) GraphUtils.inflate(container, R.layout.graph_card_layout);
        view.initView(activityType, viewType);
        return view;
    }

    private void initView(ActivityType activityType, int viewType) {
        mActivityType = activityType;
        mViewType = viewType;
        ViewGroup componentLayout = (ViewGroup) findViewById(R.id.graph_card_content);
        // HEARTRATE always gets extras (activity and value for view type 0, otherwise legend and
        // value). STRESS gets them only for view types 0 and 1. WEIGHT gets extras only for view
        // types 1 to 3. Every other type gets only header and data.
        switch (mActivityType) {
            case HEARTRATE:
                mComponents.add(GraphHeaderView.inflate(componentLayout));
                mComponents.add(GraphDataView.inflate(componentLayout));
                if (mViewType == 0) {
                    mComponents.add(GraphActivityView.inflate(componentLayout));
                    mComponents.add(GraphValueView.inflate(componentLayout));
                } else {
                    mComponents.add(GraphLegendView.inflate(componentLayout));
                    mComponents.add(GraphValueView.inflate(componentLayout));
                }
                break;
            case STRESS:
                mComponents.add(GraphHeaderView.inflate(componentLayout));
                mComponents.add(GraphDataView.inflate(componentLayout));
                if (mViewType == 0) {
                    mComponents.add(GraphActivityView.inflate(componentLayout));
                } else if (mViewType == 1) {
                    mComponents.add(GraphLegendView.inflate(componentLayout));
                }
                break;
            case WEIGHT:
                mComponents.add(GraphHeaderView.inflate(componentLayout));
                mComponents.add(GraphDataView.inflate(componentLayout));
                switch (viewType) {
                    case 1:
                    case 2:
                        mComponents.add(GraphValueView.inflate(componentLayout));
                        break;
                    case 3:
                        mComponents.add(GraphLegendView.inflate(componentLayout));
                        mComponents.add(GraphValueView.inflate(componentLayout));
                        break;
                    default:
                        break;
                }
                break;
            default:
                mComponents.add(GraphHeaderView.inflate(componentLayout));
                mComponents.add(GraphDataView.inflate(componentLayout));
                break;
        }
    }

    @Override
    public void setData(GraphViewData data) {
        // Set before the loop so every component sees this card's type and view type. The same
        // object is passed on, so the caller's data object is changed as well.
        data.mActivityType = mActivityType;
        data.mViewType = mViewType;
        for (Component component : mComponents) {
            component.setData(data);
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        for (Component component : mComponents) {
            component.onVisibleToUserChanged(visibleToUser);
        }
    }

    @Override
    public void onDestroy() {
        for (Component component : mComponents) {
            component.onDestroy();
        }
    }
}
