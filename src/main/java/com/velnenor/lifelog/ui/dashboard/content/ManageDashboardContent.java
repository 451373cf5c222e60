package com.velnenor.lifelog.ui.dashboard.content;

import android.support.v7.widget.RecyclerView;

import com.velnenor.lifelog.ui.dashboard.delegate.TileItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The content for the manage dashboard panel.
 */
public class ManageDashboardContent implements AdapterContent {
    /**
     * Adapter positions list all visible tiles first, then all hidden ones.
     */
    private final List<TileItem> mVisibleItems = new ArrayList<>();
    private final List<TileItem> mHiddenItems = new ArrayList<>();

    public ManageDashboardContent(List<TileItem> visibleItems, List<TileItem> hiddenItems) {
        mVisibleItems.addAll(visibleItems);
        mHiddenItems.addAll(hiddenItems);
    }

    @Override
    public int getItemCount() {
        return mVisibleItems.size() + mHiddenItems.size();
    }

    /**
     * Example: 3 visible and 2 hidden tiles give 5 positions, and position 4 maps to hidden index
     * 1. Invalid positions return null.
     */
    @Override
    public AdapterItem getItem(int position) {
        AdapterItem item = null;

        if (isValidIndex(position)) {
            if (position < mVisibleItems.size()) {
                item = mVisibleItems.get(position);
            } else {
                item = mHiddenItems.get(position - getHiddenListOffset());
            }
        }

        return item;
    }

    /**
     * Toggles the state of an item in the content with an index position.
     *
     * @param adapter The adapter.
     * @param position the index position of the item to be toggled.
     */
    public void toggleState(RecyclerView.Adapter adapter, int position) {
        if (isValidIndex(position)) {
            if (position < mVisibleItems.size()) {
                if (mVisibleItems.size() == 1) {
                    // Only one item left, we cant hide it
                    return;
                }

                TileItem toBeHiddenItem = mVisibleItems.remove(position);
                // The removal is notified before the insert, so the insert position is computed
                // from the already shortened visible list.
                adapter.notifyItemRemoved(position);

                toBeHiddenItem.getModel().setVisible(false);
                // A newly hidden tile goes to the top of the hidden section, which is the adapter
                // position equal to the new visible count.
                mHiddenItems.add(0, toBeHiddenItem);
                adapter.notifyItemInserted(getContentIndexOfLastVisibleItem() + 1);
            } else {
                TileItem toBeVisibleItem = mHiddenItems.remove(position - getHiddenListOffset());
                adapter.notifyItemRemoved(position);

                toBeVisibleItem.getModel().setVisible(true);
                // A re-shown tile is appended to the visible section, at adapter position visible
                // count minus one.
                mVisibleItems.add(toBeVisibleItem);
                adapter.notifyItemInserted(getContentIndexOfLastVisibleItem());
            }
        }
    }

    /**
     * Move the position of an item from one index position to another.
     *
     * @param adapter The adapter.
     * @param fromPosition The index position of the item you want to move.
     * @param toPosition The index position that you want to move the item to.
     */
    public void move(RecyclerView.Adapter adapter, int fromPosition, int toPosition) {
        // Only visible tiles can be moved, and only within the visible section. Other requests are
        // ignored without notification.
        if (isValidIndex(fromPosition) && fromPosition < mVisibleItems.size()
                && isValidIndex(toPosition) && toPosition < mVisibleItems.size()) {

            // Adjacent swaps shift the tiles in between by one, which matches notifyItemMoved.
            // Moving 1 to 3 turns A,B,C,D into A,C,D,B.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mVisibleItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mVisibleItems, i, i - 1);
                }
            }

            adapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * These return copies, so callers cannot alter the content's own lists.
     */
    public List<TileItem> getVisibleList() {
        return new ArrayList<>(mVisibleItems);
    }

    public List<TileItem> getHiddenList() {
        return new ArrayList<>(mHiddenItems);
    }

    public boolean canItemMove(int fromPosition) {
        return isValidIndex(fromPosition) && fromPosition < mVisibleItems.size();
    }

    private int getHiddenListOffset() {
        return mVisibleItems.size();
    }

    private int getContentIndexOfLastVisibleItem() {
        return mVisibleItems.size() - 1;
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < getItemCount();
    }
}
