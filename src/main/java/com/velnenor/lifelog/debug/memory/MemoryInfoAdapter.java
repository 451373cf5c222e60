/*
 * Shows a debug list whose first three rows are actions and whose other rows are a memory report
 * captured once, when the adapter is built. The constructor fills mData with section titles and
 * figures from ActivityManager and Runtime. getCount adds three to its size, and getView shifts
 * every later position back by three before reading mData. Row 0 is an inflated checked row backed
 * by the DebugUtils preference, and every other row is a plain TextView. Taps arrive in
 * clickedPosition, which toggles that preference, requests a collection or throws, after which the
 * fragment refreshes the list so row 0 redraws.
 */
package com.velnenor.lifelog.debug.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.utils.TextViewUtils;

import java.util.ArrayList;

/**
 * Adapter listing memory info about the device and the app, preceded by three debug actions.
 */
public class MemoryInfoAdapter extends BaseAdapter {
    /**
     * Bytes per megabyte (1024 × 1024). Dividing by it is integer division, so 1,572,863 bytes
     * shows as 1 Mb.
     */
    private static final long ONE_MEGABYTE = 1048576L;
    /**
     * This snapshot is built only in the constructor, so notifyDataSetChanged does not update the
     * figures; only a new adapter does.
     */
    private final ArrayList<String> mData = new ArrayList<String>();
    private final Context mContext;

    private static final int FIRST = 0;
    private static final int SECOND = 1;
    private static final int THIRD = 2;
    /**
     * Count of action rows placed before mData. Positions 0 to 2 are actions, so position 3 reads
     * mData index 0.
     */
    private static final int ADDITIONAL_ITEM_NUMBER = 3;

    public MemoryInfoAdapter(Context context) {
        mContext = context;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        mData.add("System memory status");

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        // These figures are in bytes, so 3,221,225,472 available bytes / ONE_MEGABYTE gives 3072
        // Mb.
        mData.add("System available memory : " + mi.availMem / ONE_MEGABYTE + " Mb");
        mData.add("System memory threshold : " + mi.threshold / ONE_MEGABYTE + " Mb");
        mData.add("System total memory : " + mi.totalMem / ONE_MEGABYTE + " Mb");
        mData.add("Is system in low memory state ? : " + mi.lowMemory);

        Runtime info = Runtime.getRuntime();

        mData.add("Lifelog memory status");

        mData.add("Current free memory : " + info.freeMemory() / ONE_MEGABYTE + " Mb");
        // Runtime.totalMemory is the heap the VM currently holds, with its free part included, so
        // this figure is not total minus free.
        mData.add("Current used memory : " + info.totalMemory() / ONE_MEGABYTE + " Mb");
        // getMemoryClass and getLargeMemoryClass already report megabytes, so they are not
        // divided.
        mData.add("Max memory limit : " + activityManager.getMemoryClass() + " Mb");
        mData.add("Max memory limit (if largeHeap) : " +
                activityManager.getLargeMemoryClass() + " Mb");

    }

    @Override
    public int getCount() {
        // Three action rows plus the snapshot. The constructor adds ten strings, so this returns
        // 13.
        return mData.size()  + ADDITIONAL_ITEM_NUMBER;
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 0 gets type 0, so its inflated CheckedTextView layout is never recycled into a
        // TextView row, and the casts in getView hold.
        return position == FIRST ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        switch (position) {
            case FIRST:
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.
                            inflate(R.layout.list_item_debug_details_row, viewGroup, false);
                }
                CheckedTextView checkedTextView =
                        (CheckedTextView) view.findViewById(R.id.list_item_row_title);
                // The preference is read on each bind, so once clickedPosition flips it and the
                // list refreshes, the check mark follows.
                boolean isEnable = DebugUtils.shouldDisplayMemInfo(mContext);

                checkedTextView.setText("Display runtime memory info");
                checkedTextView.setChecked(isEnable);

                break;

            case SECOND:
                if (view == null) {
                    view = new TextView(mContext);
                }
                TextView tv = ((TextView) view);

                tv.setText("Request GC");
                TextViewUtils.setTextAppearance(tv,
                        android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
                tv.setTextSize(17);
                tv.setPadding(15, 11, 5, 5);
                tv.setHeight(76);
                break;

            case THIRD:
                if (view == null) {
                    view = new TextView(mContext);
                }
                tv = ((TextView) view);

                tv.setText("Force OutOfMemoryError");
                TextViewUtils.setTextAppearance(tv,
                        android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
                tv.setTextSize(17);
                tv.setPadding(15, 11, 5, 5);
                tv.setHeight(76);
                break;

            default:
                // Undoes the action-row offset, so position 5 reads mData index 2, the threshold
                // line.
                int pos = position - ADDITIONAL_ITEM_NUMBER;
                if (view == null) {
                    view = new TextView(mContext);
                }
                ((TextView) view).setText(getItem(pos).toString());
        }
        return view;
    }

    /**
     * Receives the list position of a tap. Data rows, from position 3 on, do nothing.
     */
    public void clickedPosition(int position) {
        switch (position) {
            case FIRST:
                boolean value = DebugUtils.shouldDisplayMemInfo(mContext);
                DebugUtils.setDisplayMemInfo(mContext, !value);
                break;
            case SECOND:
                System.gc();
                break;
            case THIRD:
                // Thrown on purpose to crash the app, and the message marks the crash as forced.
                throw new OutOfMemoryError("Forced crash, ignore!");
            default:
                // do nothing
        }
    }
}
