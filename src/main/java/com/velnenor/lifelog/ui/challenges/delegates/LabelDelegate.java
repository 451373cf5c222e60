/*
 * Renders a label row in the challenges list. The adapter asks isForViewType which delegate
 * handles a position, creates the holder from the label layout, and binds the LabelItem's Integer
 * model as the text. The row always spans the full grid width.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.challenges.items.LabelItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

/**
 * Delegate for rendering labels.
 */
public class LabelDelegate extends BaseAdapterDelegate {

    public LabelDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        AdapterItem item = items.getItem(position);
        // An instanceof test on a null item gives false, so empty positions never match this
        // delegate.
        return item instanceof LabelItem;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.challenge_label_item));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position,
            AdapterViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;
        AdapterItem item = items.getItem(position);
        LabelItem labelItem = (LabelItem) item;
        // getModel returns an Integer, which unboxes to setText(int), so the value is read as a
        // string resource id; a null model throws on unboxing.
        vh.mLabelText.setText(labelItem.getModel());
    }

    @Override
    public int getColumnSpan(int columns) {
        // Returning the full column count makes the label take a whole row, whatever the column
        // count is.
        return columns;
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final TextView mLabelText;

        public ViewHolder(View itemView) {
            super(itemView);

            mLabelText = (TextView) findView(R.id.challenges_label_text);
        }

    }

}
