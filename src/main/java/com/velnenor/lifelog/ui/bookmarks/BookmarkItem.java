/*
 * Wraps a LifeBookmark as a list item that can be clicked but not long-clicked or swiped, and
 * fixes those answers with final methods. onClick, onEdit and onDelete are left to subclasses;
 * BookmarkDelegate calls them on a row tap and after the edit or delete dialog finishes.
 */
package com.velnenor.lifelog.ui.bookmarks;

import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

/**
 * Base Adapter item for bookmarks.
 */
public abstract class BookmarkItem extends BaseAdapterItem<LifeBookmark> {

    /**
     * Constructor
     *
     * @param model Bookmark
     */
    public BookmarkItem(final LifeBookmark model) {
        super(model);
    }

    @Override
    public final boolean isClickable() {
        return true;
    }

    @Override
    public final boolean isLongClickable() {
        return false;
    }

    @Override
    public final boolean onLongClick(final AdapterViewHolder viewHolder) {
        // Returns false to report the long click as unhandled, which matches isLongClickable
        // returning false.
        return false;
    }

    @Override
    public final boolean isSwipable() {
        return false;
    }

    @Override
    public final void onSwipe(final AdapterViewHolder viewHolder) {
    }

    public abstract void onEdit();

    public abstract void onDelete();

    @Override
    public abstract void onClick(AdapterViewHolder viewHolder);

}
