/*
 * Fills a gap between graph items with a plain view from graph_spacing_layout. The layout supplies
 * the size and background, and inflate can clear the background to transparent. It ignores data,
 * visibility and destruction.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;

/**
 * Small spacing between items.
 */
public class GraphSpacingView extends View implements Component {

    /**
     * The cast requires graph_spacing_layout's root to be a GraphSpacingView; transparent
     * overrides whatever background that layout sets.
     */
    public static GraphSpacingView inflate(ViewGroup parent, boolean transparent) {
        GraphSpacingView view =
                (GraphSpacingView)GraphUtils.inflate(parent, R.layout.graph_spacing_layout);
        if (transparent) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }

    /**
     * The three constructors mirror View's, so the class can be built in code or inflated from XML
     * with or without a style attribute.
     */
    public GraphSpacingView(Context context) {
        super(context);
    }

    public GraphSpacingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphSpacingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setData(GraphViewData data) {
        /* no op */
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        /* no op */
    }

    @Override
    public void onDestroy() {
        /* no op */
    }
}
