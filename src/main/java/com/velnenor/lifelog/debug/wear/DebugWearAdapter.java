/*
 * Fixed list of two running thresholds, one row each. Tapping a row sends that row's value through
 * DebugDataSender and confirms it with a toast. The rows come straight from the THRESHOLDS array,
 * so getCount and getItem index it directly.
 */
package com.velnenor.lifelog.debug.wear;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.logger.wear.WearConstants;

/**
 * Debug list of running thresholds to send to the watch. Each row sends its threshold through
 * {@link DebugDataSender} when tapped.
 */
public class DebugWearAdapter extends BaseAdapter {

    /**
     * The thresholds offered, one row each: the low preset and the default the watch starts with.
     */
    private static final int[] THRESHOLDS = {
            DebugWearConstants.RUNNING_THRESHOLD_LOW,
            WearConstants.DEFAULT_RUNNING_THRESHOLD
    };

    private final Context mContext;
    /**
     * Created once per adapter and shared by every row's tap handler.
     */
    private final DebugDataSender mDataSender;

    public DebugWearAdapter(Context context) {
        mContext = context;
        mDataSender = new DebugDataSender(context);
    }

    @Override
    public int getCount() {
        return THRESHOLDS.length;
    }

    @Override
    public Integer getItem(int i) {
        return THRESHOLDS[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Text size and padding are set only when a view is created; recycled views keep them.
        if (view == null) {
            view = new TextView(mContext);
            ((TextView) view).setTextSize(22);
            view.setPadding(10, 10, 10, 10);
        }
        ((TextView) view).setText("Set running threshold on the watch: " + getItem(position));
        // The fragment has no click callback, so each row sends its own value.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unboxes the Integer from getItem to the int the sender takes.
                int threshold = getItem(position);
                mDataSender.setRunningThreshold(threshold);
                Toast.makeText(mContext, "Running threshold " + threshold + " sent",
                        Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
}
