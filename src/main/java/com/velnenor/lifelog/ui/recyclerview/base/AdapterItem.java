package com.velnenor.lifelog.ui.recyclerview.base;

/**
 * An item in the adapter.
 *
 * @param <T> Model class
 */
public interface AdapterItem<T> {
    /**
     * Get this item's model.
     *
     * @return this item's model
     */
    T getModel();

    /**
     * Get if this item is clickable.
     *
     * @return true if clickable, false otherwise
     */
    boolean isClickable();

    /**
     * Get if this item is long clickable.
     *
     * @return true if long clickable, false otherwise
     */
    boolean isLongClickable();

    /**
     * Get if this item can swiped.
     *
     * @return true if swipable, false otherwise
     */
    boolean isSwipable();

    /**
     * Called when this item is clicked.
     *
     * @param holder the {@link AdapterViewHolder AdapterViewHolder} for this item
     */
    void onClick(AdapterViewHolder holder);

    /**
     * Called when this item is long clicked.
     *
     * @param holder the {@link AdapterViewHolder AdapterViewHolder} for this item
     *
     * @return true if the long click has been consumed, false
     * if the callback did not handle the long click or event and it should
     * be passed on
     */
    boolean onLongClick(AdapterViewHolder holder);

    /**
     * Called when this item is swiped away.
     *
     * @param holder holder the {@link AdapterViewHolder AdapterViewHolder} for this item
     */
    void onSwipe(AdapterViewHolder holder);
}
