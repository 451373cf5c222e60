/*
 * Lists every strict mode penalty as a checkable row, one per Penalty constant in declaration
 * order, and checks the row that equals the penalty DebugUtils currently reports for the context.
 */
package com.velnenor.lifelog.debug.strictmode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.logger.debug.DebugUtils.Penalty;

/**
 * This {@link android.widget.ListAdapter} provides all the different strict mode penalties
 */
public class StrictModeAdapter extends BaseAdapter {

    private final Context mContext;

    private final Penalty[] mPenalties;

    public StrictModeAdapter(Context context) {
        mContext = context;
        // values() returns a new array on each call, so this one is kept to keep positions stable
        // for getItem and getView.
        mPenalties = Penalty.values();
    }

    @Override
    public int getCount() {
        return mPenalties.length;
    }

    @Override
    public Penalty getItem(int pos) {
        return mPenalties[pos];
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, since the penalty list does not change after
        // construction.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a reused row is rebound below.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        final Penalty penalty = mPenalties[position];
        final CheckedTextView checkedTextView =
                (CheckedTextView) convertView.findViewById(R.id.list_item_row_title);
        checkedTextView.setText(penalty.name());
        // The check state is read again on each bind, so redrawing the list after the stored
        // penalty changes moves the check mark.
        checkedTextView.setChecked(DebugUtils.getPenalty(mContext) == penalty);
        return convertView;
    }
}
