/*
 * Sets the spacing around CardView items in a list that ends with availableCount items laid out
 * two per row. Non-card children get no offsets, and earlier items, or items with no adapter
 * position, get the superclass spacing. Each trailing item gets half spacing on its inner edge and
 * full spacing on its outer edge, with full bottom spacing on the last row. For example, with 10
 * items and 4 trailing items, positions 6 to 9 normalize to 0 to 3, forming rows 0, 0, 1 and 1,
 * and position 7 is a right-hand item.
 */
package com.velnenor.lifelog.ui.challenges;

import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleSpacingItemDecoration;

/**
 * An ItemDecoration that is used to space items when mixing two span types.
 *
 */
public class OngoingItemDecoration extends SimpleSpacingItemDecoration {

    private final int mAvailableCount;
    private final int mSpacing;
    private final int mHalfSpacing;

    /**
     * Constructs the ItemDecoration.
     *
     * @param spacing the spacing between the items.
     * @param availableCount the number of trailing items that are laid out two per row.
     */
    public OngoingItemDecoration(int spacing, int availableCount) {
        super(spacing);
        mAvailableCount = availableCount;
        // Read back from the superclass so both decorations use the same stored spacing value.
        mSpacing = getSpacing();
        // Integer division, so an odd spacing such as 5 gives a half spacing of 2.
        mHalfSpacing = mSpacing / 2;
    }

    /** {@inheritDoc} */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        if (!shouldDecorate(view)) {
            return;
        }
        if (shouldUseDefaultDecoration(view, parent, mAvailableCount)) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        int childPosition = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Index among the trailing items only; for example, with 10 items and 4 trailing, position
        // 8 maps to 2.
        int normalizedPosition = childPosition - (itemCount - mAvailableCount);
        int rows = normalizedPosition / 2;
        boolean isLeftAligned = normalizedPosition % 2 == 0;
        // The last row index is (mAvailableCount - 1) / 2, so 4 or 3 trailing items both end on
        // row 1.
        boolean isLastRow = rows == ((mAvailableCount - 1) / 2);

        // Two-column spacing for the trailing available items
        outRect.top = mHalfSpacing;
        outRect.bottom = isLastRow ? mSpacing :  mHalfSpacing;
        outRect.left = isLeftAligned ? mSpacing : mHalfSpacing;
        outRect.right = isLeftAligned ? mHalfSpacing : mSpacing;
    }

    private static boolean shouldDecorate(View child) {
        return child instanceof CardView;
    }

    private static boolean shouldUseDefaultDecoration(View child, RecyclerView parent,
                                                      int availableCount) {
        int position = parent.getChildAdapterPosition(child);

        // NO_POSITION covers a view whose adapter position is not known, for example while it is
        // being removed.
        return position == RecyclerView.NO_POSITION
                || position < parent.getAdapter().getItemCount() - availableCount;
    }

}
