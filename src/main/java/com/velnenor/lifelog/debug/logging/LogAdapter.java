package com.velnenor.lifelog.debug.logging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.LogUtils;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Adapter that holds all the Log items to be listed in LogFragment.
 *
 */
public final class LogAdapter extends BaseAdapter {

    /**
     * View types used in this adapter.
     */
    private enum ViewTypes {
        /**
         * Only one view type exists; every row uses the same CheckedTextView layout.
         */
        CHECKED_TEXTVIEW
    }

    /**
     * Data field of the adapter. Will not change.
     */
    private final List<LogcatCategory> mData =
            Arrays.asList(LogcatCategory.values());

    /**
     * Context.
     */
    private final Context mContext;

    /**
     * Map containing all key-values.
     */
    private final Map<String, Boolean> mKeyMap;

    /**
     * Constructor for this class
     *
     * @param context The Context
     * @param map Map holding the key-values.
     */
    public LogAdapter(final Context context,
            final Map<String, Boolean> map) {
        super();
        mContext = context;
        mKeyMap = map;
    }

    /**
     * Returns the count of items in the adapter.
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the item in position.
     *
     * @param pos the position of the item.
     * @return the item.
     */
    public LogcatCategory getItem(final int pos) {
        return mData.get(pos);
    }

    /**
     * Get the item id based on position.
     *
     * @param pos the position of the item.
     * @return the itemId i.e. the position.
     */
    public long getItemId(final int pos) {
        return pos;
    }

    /**
     * Returns the view for an item in position.
     *
     * @param position  the position of the item.
     * @param convertView the view.
     * @param parent the view parent.
     * @return the inflated layout.
     */
    public View getView(final int position,
            final View convertView,
            final ViewGroup parent) {

        View v = convertView;

        // Recycled rows are reused, so the check mark and text are set again on every call and no
        // state from an earlier row carries over.
        if (v == null) {
            LayoutInflater inflator =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflator.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        CheckedTextView text = (CheckedTextView) v.findViewById(R.id.list_item_row_title);
        LogcatCategory i = getItem(position);
        // The check mark follows the key map, not the view's own checked state.
        boolean isEnable = isEnabled(i);
        text.setChecked(isEnable);
        text.setText(i.toString());

        return v;
    }

    /**
     * Returns view type count.
     *
     * @return view type count
     */
    @Override
    public int getViewTypeCount() {
        return ViewTypes.values().length;
    }

    /**
     * Get view type specified by a position.
     *
     * @param pos position
     * @return view type
     */
    @Override
    public int getItemViewType(final int pos) {
        // Always 0, which matches the single type counted by getViewTypeCount.
        return ViewTypes.CHECKED_TEXTVIEW.ordinal();
    }

    /**
     * Tooggle the key-value on position, i.e. on-off.
     *
     * @param position Position of key
     */
    public void tooglePosition(final int position) {
        // Rows follow the declaration order of LogcatCategory, so position n is values()[n].
        LogcatCategory i = getItem(position);
        boolean value = isEnabled(i);
        setValue(position, !value);
    }

    /**
     * Check if a key-value at a certain position is enabled or not.
     *
     * @param key the key
     * @return true if enabled otherwise false.
     */
    private boolean isEnabled(final LogcatCategory key) {
        // A category with no entry in the map counts as disabled.
        Boolean b = mKeyMap.get(key.toString());
        return (b != null) ? b : false;
    }

    /**
     * Persist the value on a position with a value.
     *
     * @param position the position.
     * @param value true or false value to persist.
     */
    private void setValue(final int position, final boolean value) {
        LogcatCategory cat = get(position);
        // The key is the category's toString(), the same key isEnabled reads. The map given to the
        // constructor is updated as well as persisted, so getView shows the new value without
        // reading storage again.
        mKeyMap.put(cat.toString(), value);
        LogUtils.persistValue(cat, value, mContext);
    }

    /**
     * Get the LogcatCategory on a certain position.
     *
     * @param pos the position.
     * @return the LogcatCategory.
     */
    private LogcatCategory get(final int pos) {
        return mData.get(pos);
    }

}
