/*
 * Lets a card be swiped off in either horizontal direction but never dragged. Each completed swipe
 * is passed to the listener as the item's parent view group and the adapter position.
 */
package com.velnenor.lifelog.ui.card.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ViewGroup;

/**
 * Lets the user swipe a card away, left or right; the listener is told which one went. Cards are
 * not dragged.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener mListener;

    public SimpleItemTouchHelperCallback(ItemTouchListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0 and swipe flags are START and END, so only sideways swipes start.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returns false because no drag is ever started.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Called once the swipe animation has finished.
        mListener.onItemDismiss((ViewGroup) viewHolder.itemView.getParent(),
                viewHolder.getAdapterPosition());
    }
}
