package com.velnenor.lifelog.ui.recyclerview.content;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;

import java.util.List;

/**
 * A simple implementation of {@link AdapterContent AdapterContent} which bases
 * itself on a list.
 *
 * @param <T> the type of items the list holds
 */
public class SimpleAdapterContent<T extends AdapterItem<?>> implements AdapterContent {
    private final List<T> mItems;

    /**
     * Create a new instance of {@link SimpleAdapterContent SimpleAdapterContent}.
     *
     * @param items the items to populate this content with
     */
    public SimpleAdapterContent(List<T> items) {
        // The list is kept by reference, so later changes to it show through this content.
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public AdapterItem<?> getItem(int position) {
        // The position must be in 0..getItemCount()-1, or List.get throws.
        return mItems.get(position);
    }
}
