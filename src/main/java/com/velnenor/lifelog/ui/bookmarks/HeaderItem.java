/*
 * A list item whose model is the header text. Every interaction is switched off, and the methods
 * are final, so a subclass cannot make a header clickable, long-clickable or swipable.
 */
package com.velnenor.lifelog.ui.bookmarks;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

/**
 * Adapter item for list headers.
 */
public class HeaderItem extends BaseAdapterItem<String> {

    /**
     * Holds the text to show in the header.
     *
     * @param date {@link String}
     */
    public HeaderItem(final String date) {
        super(date);
    }

    @Override
    public final boolean isClickable() {
        return false;
    }

    /**
     * Left empty because isClickable returns false, and final so it stays a no-op.
     */
    @Override
    public final void onClick(final AdapterViewHolder viewHolder) {

    }

    @Override
    public final boolean isLongClickable() {
        return false;
    }

    @Override
    public final boolean onLongClick(final AdapterViewHolder viewHolder) {
        return false;
    }

    @Override
    public final boolean isSwipable() {
        return false;
    }

    @Override
    public final void onSwipe(final AdapterViewHolder viewHolder) {
    }
}
