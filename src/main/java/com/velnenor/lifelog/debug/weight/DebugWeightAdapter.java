/*
 * Shows weight debug rows: two fixed action rows, then lines built by loadData from WeightStorage
 * and the WeightHandler. loadData reads the goal and the entries synchronously on the calling
 * thread. Tapping an action row runs it in clickedPosition, which always ends by rebuilding mData
 * and notifying the list, so the shown entries follow every change.
 */
package com.velnenor.lifelog.debug.weight;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.model.weight.WeightStorage;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.UserProfile;
import com.velnenor.lifelog.provider.WeightHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug list for weight: two action rows (add a week of entries, delete all entries), then the
 * stored weight goal and every stored weight entry, newest first.
 */
public class DebugWeightAdapter extends BaseAdapter {

    private static final int ADD_WEEK = 0;
    private static final int DELETE_ALL = 1;
    /**
     * Must equal the number of action rows above; data rows follow them.
     */
    private static final int ADDITIONAL_ITEM_NUMBER = 2;

    /**
     * Step between the generated daily entries, so the graph shows a slope.
     */
    private static final float DAILY_STEP_KG = 0.2f;

    private final Context mContext;
    private final WeightHandler mWeightHandler;
    /**
     * Holds the goal line, the count line, then one line per entry; list positions from 2 onward
     * index into it.
     */
    private final List<String> mData = new ArrayList<String>();

    public DebugWeightAdapter(Context context) {
        mContext = context;
        mWeightHandler = ContentHandlerFactory.getWeightHandler(context);
        loadData();
    }

    private void loadData() {
        mData.clear();
        mData.add("Weight goal : " + WeightStorage.getUserWeightGoal(mContext) + " Kg (enabled : "
                + WeightStorage.isUserWeightGoalEnabled(mContext) + ")");
        List<WeightData> entries = mWeightHandler.getWeightData(0, System.currentTimeMillis());
        mData.add("Weight entries : " + entries.size());
        for (WeightData entry : entries) {
            mData.add(entry.getTimestamp() + " : " + entry.getWeight() + " Kg");
        }
    }

    @Override
    public int getCount() {
        // Two more than the data lines, for the action rows.
        return mData.size() + ADDITIONAL_ITEM_NUMBER;
    }

    @Override
    public Object getItem(int i) {
        switch (i) {
            case ADD_WEEK:
                return "Add weight entries for the last 7 days";
            case DELETE_ALL:
                return "Delete all weight entries";
            default:
                // Index 2 maps to mData[0], the goal line.
                return mData.get(i - ADDITIONAL_ITEM_NUMBER);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new TextView(mContext);
            view.setPadding(15, 11, 5, 5);
        }
        TextView textView = (TextView) view;
        textView.setText(getItem(position).toString());
        // Action rows use the larger text size.
        textView.setTextSize(position < ADDITIONAL_ITEM_NUMBER ? 20 : 15);
        // The fragment has no click callback, so the action rows handle their own taps; data rows
        // do nothing.
        if (position < ADDITIONAL_ITEM_NUMBER) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedPosition(position);
                }
            });
        } else {
            // Cleared so that a recycled action-row view bound to a data row does not keep the
            // listener.
            view.setOnClickListener(null);
        }
        return view;
    }

    private void clickedPosition(int position) {
        switch (position) {
            case ADD_WEEK:
                // One entry at noon of each of the last 7 days, falling by DAILY_STEP_KG a day
                // to the profile weight yesterday.
                float weight = new UserProfile(mContext).getWeight();
                long today = TimeUtils.getStartOfDay(System.currentTimeMillis());
                // Counting down from 7 adds the entries oldest first, so the heaviest goes in
                // first.
                for (int day = 7; day >= 1; day--) {
                    long noon = today - day * TimeUtils.MILLISECONDS_PER_DAY
                            + 12 * TimeUtils.MILLISECONDS_PER_HOUR;
                    // With a profile weight of 70 kg, day 7 gets 70 + 6 × 0.2 = 71.2, day 6 gets
                    // 71.0, and so on down to day 1 at 70.0.
                    mWeightHandler.addWeightData(weight + (day - 1) * DAILY_STEP_KG, noon);
                }
                Toast.makeText(mContext, "7 weight entries added", Toast.LENGTH_SHORT).show();
                break;
            case DELETE_ALL:
                WeightHandler.deleteAll(mContext);
                Toast.makeText(mContext, "All weight entries deleted", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Data rows do nothing.
        }
        // Rebuilding after either action keeps the count and entry lines in step with what was
        // just written or deleted.
        loadData();
        notifyDataSetChanged();
    }
}
