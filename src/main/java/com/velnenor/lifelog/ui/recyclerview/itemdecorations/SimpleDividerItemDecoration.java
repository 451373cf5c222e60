/*
 * Draws a divider below items laid out in a RecyclerView and reserves room for it. getItemOffsets
 * makes the space under every item. onDrawOver paints the divider into that space for every
 * laid-out child except the last one, after the items are drawn. If there is no divider, no space
 * is reserved and nothing is drawn.
 */
package com.velnenor.lifelog.ui.recyclerview.itemdecorations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ItemDecoration which draws a divider under each item but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    /**
     * @param context the context to read the theme's list divider from
     * @param divider the divider to draw, or null for the theme's android:listDivider
     */
    public SimpleDividerItemDecoration(Context context, Drawable divider) {
        if (divider == null) {
            // Reads android:listDivider from the context's theme, then recycles the TypedArray.
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Every item, the last one too, gets the divider's height as its bottom offset. With no
        // divider, the offset is 0.
        outRect.set(0, 0, 0, mDivider != null ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // Stops one short of the child count, so the last child currently laid out gets no
        // divider.
        for (int i = 0; i < childCount - 1; i++) {
            drawDivider(c, left, right, parent.getChildAt(i));
        }
    }

    /**
     * Draws the divider under this child, between left and right.
     */
    protected void drawDivider(Canvas c, int left, int right, View child) {
        if (mDivider == null) {
            return;
        }
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        // Adding the bottom margin places the divider below the item's margin. Adding translationY
        // makes it follow an item that is moved by an animation.
        int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
        mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
        mDivider.draw(c);
    }
}
