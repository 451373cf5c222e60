/*
 * Sets offsets for the items of a grid so the gaps between columns equal the spacing and every
 * column keeps the same width. With includeEdge, the outer edges and the space above the first row
 * also get the spacing. Without it, only the inner gaps do.
 */
package com.velnenor.lifelog.ui.recyclerview.itemdecorations;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ItemDecoration which spaces the items of a grid evenly.
 */
public class SimpleGridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    /**
     * @param spanCount   the number of columns of the grid
     * @param spacing     the space between items, in pixels
     * @param includeEdge whether the outer edges of the grid get the spacing too
     */
    public SimpleGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Items without an adapter position keep the offsets they were given.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Position modulo span count gives the column only when every item takes a single span.
        int column = position % mSpanCount;
        // Each column gets the same share of the spacing, so all cells keep the same width.
        if (mIncludeEdge) {
            // Example with 2 spans and spacing 16: column 0 gets left 16 and right 8, and column 1
            // gets left 8 and right 16. The middle gap is 8 + 8 = 16, and each cell gives up 24.
            // With spacing 15, integer division gives 15/7 and 8/15, so the middle gap is still
            // 15.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            if (position < mSpanCount) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        } else {
            // Example with 2 spans and spacing 16: column 0 gets left 0 and right 8, and column 1
            // gets left 8 and right 0. Each cell gives up 8 and the gap is 16.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            if (position >= mSpanCount) {
                outRect.top = mSpacing;
            }
        }
    }
}
