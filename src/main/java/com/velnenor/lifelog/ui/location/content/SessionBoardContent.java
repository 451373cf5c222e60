package com.velnenor.lifelog.ui.location.content;

import android.support.v7.widget.RecyclerView;

import com.velnenor.lifelog.ui.location.delegate.SessionCardItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the session cards and at most one selected position. Every public method is synchronized
 * on this object.
 */
public class SessionBoardContent implements AdapterContent {

    private static final int NOT_SET = -1;

    private final List<SessionCardItem> mItemList;

    private int mSelectedPosition;

    public SessionBoardContent(List<SessionCardItem> sessionCards) {
        // Copies the cards, so later changes to the caller's list do not affect the adapter.
        mItemList = new ArrayList<>();
        mItemList.addAll(sessionCards);
        mSelectedPosition = NOT_SET;
    }

    @Override
    public synchronized int getItemCount() {
        return mItemList.size();
    }

    @Override
    public synchronized AdapterItem getItem(int adapterPosition) {
        // Out-of-range positions give null instead of an exception.
        return isValidIndex(adapterPosition) ? mItemList.get(adapterPosition) : null;
    }

    /**
     * Sets new selected position and update adapter accordingly (shows selected item).
     *
     * @param adapter recyclerview adapter
     * @param newPosition new selected position
     */
    public synchronized void setItemSelected(RecyclerView.Adapter adapter, int newPosition) {
        // newPosition must be a valid index or -1, which clears the selection. The old item is
        // cleared before the new one is set. Reselecting the same position therefore leaves it
        // selected.
        int mOldSelectedPosition = mSelectedPosition;
        mSelectedPosition = newPosition;
        if (mOldSelectedPosition != NOT_SET) {
            // invalidate previous selected item
            mItemList.get(mOldSelectedPosition).getModel().setSelected(false);
            adapter.notifyItemChanged(mOldSelectedPosition);
        }
        if (mSelectedPosition != NOT_SET) {
            // validate new selected item
            mItemList.get(mSelectedPosition).getModel().setSelected(true);
            adapter.notifyItemChanged(mSelectedPosition);
        }
    }

    /**
     * Updates recyclerview dataset with data from supplied list.
     *
     * @param adapter recyclerview adapter
     * @param newList new data list
     */
    public synchronized void swapSessionList(RecyclerView.Adapter adapter,
            List<SessionCardItem> newList) {
        if (mSelectedPosition != NOT_SET) {
            mItemList.get(mSelectedPosition).getModel().setSelected(false);
        }
        mItemList.clear();
        mItemList.addAll(newList);
        // The old index may not match the new list, so the selection resets. The previously
        // selected model is cleared; other models keep whatever selected flag they carry.
        mSelectedPosition = NOT_SET;
        adapter.notifyDataSetChanged();
    }

    private boolean isValidIndex(int adapterPosition) {
        return adapterPosition >= 0 && adapterPosition < getItemCount();
    }
}
