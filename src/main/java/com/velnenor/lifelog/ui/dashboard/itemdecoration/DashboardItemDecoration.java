package com.velnenor.lifelog.ui.dashboard.itemdecoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration used by the dashboard. It provides spacing between card items.
 */
public class DashboardItemDecoration extends RecyclerView.ItemDecoration {

    protected final int mSpacing;
    protected final int mHalfSpacing;

    /**
     * DashboardItemDecoration constructor.
     * @param spacing The spacing to apply between items.
     */
    public DashboardItemDecoration(int spacing) {
        mSpacing = spacing;
        mHalfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        int position = parent.getChildAdapterPosition(view);

        // getChildAdapterPosition returns -1 for a view with no known adapter position, such as
        // one being removed. Those views, and any non-grid layout manager, keep the zero offsets
        // RecyclerView passes in.
        if (lm instanceof GridLayoutManager && position > -1) {
            GridLayoutManager glm = (GridLayoutManager) lm;
            final int maxSpan = glm.getSpanCount();
            final int spanSize = glm.getSpanSizeLookup().getSpanSize(position);

            // Items narrower than the full span count get no spacing here.
            if (spanSize == maxSpan) {
                // Items spanning the whole row only get spacing below.
                outRect.set(0, 0, 0, mSpacing);
            }
        }
    }
}
