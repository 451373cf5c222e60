package com.velnenor.lifelog.ui.recyclerview.itemdecorations;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ItemDecoration which applies space to all sides of each item.
 */
public class SimpleSpacingItemDecoration extends RecyclerView.ItemDecoration {
    protected final int mSpacing;

    protected final int mHalfSpacing;

    /**
     * Create a new instance of this ItemDecoration
     *
     * @param spacing the spacing to apply to all sides of each item
     */
    public SimpleSpacingItemDecoration(int spacing) {
        mSpacing = spacing;
        // Neighbouring items each add half, so the gap between them adds up to the full spacing.
        // Odd values round down; 5 gives 2 + 2 = 4.
        mHalfSpacing = spacing / 2;
    }

    /**
     * Get the spacing.
     *
     * @return the spacing
     */
    protected final int getSpacing() {
        return mSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        // Only the outer edges get the full spacing. A single item is both first and last, so it
        // gets full spacing at top and bottom.
        boolean first = position == 0;
        boolean last = position == itemCount - 1;

        outRect.top = first ? mSpacing : mHalfSpacing;
        outRect.bottom = last ? mSpacing : mHalfSpacing;
        outRect.left = mSpacing;
        outRect.right = mSpacing;
    }
}
