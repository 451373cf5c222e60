/*
 * Holds the session cards for SessionBoardAdapter and tracks at most one selected position,
 * marking the selected card's model and telling the adapter which rows changed. Every method that
 * reads or changes the list or the selection is synchronized on the instance.
 */
package com.velnenor.lifelog.ui.location;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.ArrayList;
import java.util.List;

class SessionBoardContent implements AdapterContent {

    private static final int NOT_SET = -1;
    private final List<SessionCardItem> mItemList = new ArrayList<>();
    /**
     * Always NOT_SET or a valid index: it is set only from checked positions, and swapSessionList,
     * the only other change to the list, resets it.
     */
    private int mSelectedPosition = NOT_SET;

    SessionBoardContent(@NonNull List<SessionCardItem> items) {
        mItemList.addAll(items);
    }

    @Override
    public synchronized int getItemCount() {
        return mItemList.size();
    }

    @Override
    public synchronized AdapterItem getItem(int position) {
        // An out-of-range position gives null rather than throwing.
        return isValidIndex(position) ? mItemList.get(position) : null;
    }

    /**
     * NOT_SET clears the selection; other out-of-range positions are ignored. The old card is
     * unmarked and refreshed before the new one is marked. Reselecting the same position
     * refreshes it twice.
     */
    synchronized void setItemSelected(@NonNull RecyclerView.Adapter adapter,
            int position) {
        if (isValidIndex(position) || position == NOT_SET) {
            int mOldSelectedPosition = mSelectedPosition;
            mSelectedPosition = position;
            if (mOldSelectedPosition != NOT_SET) {
                mItemList.get(mOldSelectedPosition).getModel().setSelected(false);
                adapter.notifyItemChanged(mOldSelectedPosition);
            }
            if (mSelectedPosition != NOT_SET) {
                mItemList.get(mSelectedPosition).getModel().setSelected(true);
                adapter.notifyItemChanged(mSelectedPosition);
            }
        }
    }

    synchronized void swapSessionList(@NonNull RecyclerView.Adapter adapter,
            @NonNull List<SessionCardItem> list) {
        // Cards in the new list keep whatever selected flag their models carry; only the index is
        // reset before the full refresh.
        mItemList.clear();
        mItemList.addAll(list);
        mSelectedPosition = NOT_SET;
        adapter.notifyDataSetChanged();
    }

    private boolean isValidIndex(int index) {
        return (index >= 0 && index < getItemCount());
    }
}
