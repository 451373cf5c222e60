package com.velnenor.lifelog.ui.recyclerview.content;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;

/**
 * The content source for an adapter.
 */
public interface AdapterContent {
    /**
     * Get the amount of items.
     *
     * @return the item count
     */
    int getItemCount();

    /**
     * Get the item at a specified position.
     *
     * @param position the position
     *
     * @return the item at the position
     */
    AdapterItem<?> getItem(int position);
}
