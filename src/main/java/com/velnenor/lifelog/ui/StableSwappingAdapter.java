package com.velnenor.lifelog.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extend this Adapter in ListAdapters that uses a model where each item should have a stable Id,
 * but can be swapped.
 *
 * @param <T> type of item in list
 */
public abstract class StableSwappingAdapter<T> extends BaseAdapter {

    /**
     * Id representing an invalid item.
     */
    private static final long INVALID_ID = -1;

    /**
     * List with the items contained in the adapter.
     */
    private final List<T> mList = new ArrayList<>();

    /**
     * Mapping between each item and its Id.
     */
    private final Map<T, Long> mItemIdMap = new HashMap<>();

    /**
     * LayoutInflater for inflating icon views in the subclass.
     */
    protected LayoutInflater mInflater;

    /**
     *
     * @param context context required for inflating the icons.
     */
    public StableSwappingAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     *
     * @param context context required for inflating the icons.
     * @param objects list of items to populate the data set with.
     */
    public StableSwappingAdapter(Context context, List<T> objects) {
        this(context);
        mList.addAll(objects);
        populateIds();
    }

    /**
     * Populates the item ID cache.
     */
    private void populateIds() {
        for (T item : mList) {
            mItemIdMap.put(item, getIdForItem(item));
        }
    }

    /**
     * Add an item to the data set.
     *
     * @param item item to add.
     */
    public void add(T item) {
        mList.add(item);
        // An item equal to one already added overwrites the same map entry, leaving the map
        // smaller than the list.
        mItemIdMap.put(item, getIdForItem(item));
    }

    /**
     * Adds all items to the data set.
     *
     * @param items items to add.
     */
    public void addAll(Collection<T> items) {
        mList.addAll(items);
        for (T item : items) {
            mItemIdMap.put(item, getIdForItem(item));
        }
    }

    /**
     * Get the unique id for the item.
     *
     * @param item item to get the id for.
     * @return the id of the item.
     */
    protected abstract long getIdForItem(T item);

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID, which DragAndDropListView relies on at the list
        // ends. The bound is the map size, so with three items of which two are equal, position 2
        // gives INVALID_ID.
        return position < 0 || position >= mItemIdMap.size() ? INVALID_ID
                : mItemIdMap.get(getItem(position));
    }

    /**
     * Will always return {@code true}, if it isn't the data model will not play nice with external
     * changes.
     *
     * @return Always returns {@code true}.
     */
    @Override
    public boolean hasStableIds() {
        // Ids are tied to the item rather than the position, so they stay stable across swaps.
        return true;
    }

    /**
     * Swaps two items in the adapter keeping their Ids consistent.
     *
     * @param from original item index
     * @param to index to swap with
     */
    public void swapItem(int from, int to) {
        // Only the list order changes, while the map is left as is, so each item keeps its id. The
        // caller must call notifyDataSetChanged afterwards.
        Collections.swap(mList, from, to);
    }

    /**
     * Gets the current items in the adapter.
     *
     * @return a list containing the current items in the adapter.
     */
    public List<T> getItems() {
        // A copy is returned, so callers cannot change the adapter's list.
        return new ArrayList<>(mList);
    }
}
