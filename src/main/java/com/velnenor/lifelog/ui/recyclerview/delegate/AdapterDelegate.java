package com.velnenor.lifelog.ui.recyclerview.delegate;

import android.view.ViewGroup;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

/**
 * A delegate class that takes care of view creation and binding
 * view holders.
 */
public interface AdapterDelegate {
    /**
     * Create a new view holder for the specified view type.
     *
     * @param parent the parent
     *
     * @return a view holder for the view type
     * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    AdapterViewHolder onCreateViewHolder(ViewGroup parent);

    /**
     * Bind an item to an already existing view holder.
     *
     * @param items the items to get the item from
     * @param position the position
     * @param holder the view holder
     * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
     */
    void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder holder);

    /**
     * Get the view type this delegate supports.
     *
     * @return the view type
     * @see android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)
     */
    int getItemViewType();

    /**
     * Get if this type supports the specified item.
     *
     * @param items the items to get the item from
     * @param position the position of the item to check for
     *
     * @return true if this type supports the item, false otherwise
     */
    boolean isForViewType(AdapterContent items, int position);

    /**
     * Get the column span for the specified item.
     *
     * @param position the position
     *
     * @return the column span
     */
    int getColumnSpan(int position);
}
