package com.velnenor.lifelog.debug.activityengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.logger.debug.DebugSettingsHelper;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Activity engine adapter.
 */
public final class ActivityEngineAdapter extends BaseAdapter {

    /** Used to know what in list is checked. */
    private ActivityEngineType mCurrentActivityEngineType;

    /** The data that should be shown. */
    private final List<ActivityEngineType> mData = Arrays.asList(ActivityEngineType.values());

    /** Context */
    private final Context mContext;

    /** Used to know how many view types there are. */
    private enum ViewTypes {
        /** The row type that should be used, see adapter. */
        CHECKED_TEXTVIEW
    }

    /**
     * Constructor.
     * @param context the context.
     */
    public ActivityEngineAdapter(final Context context) {
        mContext = context;
        // No engine type may be stored yet. Falling back to SONY_AEV2 keeps exactly one row
        // checked.
        mCurrentActivityEngineType = DebugSettingsHelper.getEngineType(mContext);
        if (mCurrentActivityEngineType == null) {
            mCurrentActivityEngineType = ActivityEngineType.SONY_AEV2;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row from the list is reused; a new one is inflated only when none is passed.
        // With attachToRoot false, the parent only supplies layout params.
        View result = convertView;
        if (result == null) {
            LayoutInflater inflater =
                    (LayoutInflater)mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        CheckedTextView view = (CheckedTextView)result.findViewById(R.id.list_item_row_title);
        ActivityEngineType task = mData.get(position);

        // Identity comparison is enough because enum constants are singletons.
        view.setChecked(mCurrentActivityEngineType == task);
        view.setText(task.name());

        return result;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public ActivityEngineType getItem(final int pos) {
        return mData.get(pos);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int pos) {
        // The position doubles as the id. This stays stable because mData is the fixed list of
        // enum values.
        return pos;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(final int pos) {
        // There is only one row type, so every position returns ordinal 0 and getViewTypeCount
        // returns 1.
        return ViewTypes.CHECKED_TEXTVIEW.ordinal();
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return ViewTypes.values().length;
    }

    /**
     * Called when a list item has been clicked.
     * @param position the position in the list.
     */
    public void tooglePosition(final int position) {
        // Only the stored selection changes here. The caller must call notifyDataSetChanged to
        // move the check mark. The position must be in 0..getCount()-1 or the list lookup throws.
        ActivityEngineType selected = mData.get(position);
        Logger.d("Debug, setting engine to " + selected.name());
        mCurrentActivityEngineType = selected;

        DebugUtils.switchActivityEngine(mContext, mCurrentActivityEngineType);
    }

}
