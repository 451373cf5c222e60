package com.velnenor.lifelog.ui.bookmarks;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.List;

/**
 * An implementation of {@link AdapterContent} that is using a list of {@link AdapterItem}s as the
 * source for the adapter.
 */
public class BookmarkAdapterContent implements AdapterContent {
    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it show up
     * in the item count and items.
     */
    private final List<AdapterItem> mItems;

    /**
     * Constructs a new {@link BookmarkAdapterContent} with the given list as adapter item source.
     *
     * @param items
     *         the list to use as source for the adapter items.
     */
    public BookmarkAdapterContent(List<AdapterItem> items) {
        mItems = items;
    }

    /**
     * {@inheritDoc} Returns the size of the adapter content list.
     *
     * @return the item count of the adapter
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * {@inheritDoc} This implementation returns directly from the internal adapter content list.
     *
     * @param position
     *         the position of the requested item
     *
     * @return the item on the given position.
     */
    @Override
    public AdapterItem getItem(int position) {
        // Position must be from 0 to getItemCount() - 1; List.get throws IndexOutOfBoundsException
        // otherwise.
        return mItems.get(position);
    }
}
