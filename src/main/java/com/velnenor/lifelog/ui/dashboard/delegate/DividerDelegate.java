/*
 * Supplies the dashboard list with a divider row: DividerItem entries are matched, given a view
 * inflated from the divider layout, and left unbound because that layout carries no data.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

/**
 * Delegate responsible for creating the divider in the dashboards.
 */
public class DividerDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.manage_dashboard_divider_layout;

    public DividerDelegate(final int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(final AdapterContent items, final int position) {
        AdapterItem<?> item = items.getItem(position);
        // Matches on the item's own class, not its model, because a DividerItem wraps only a plain
        // Object.
        return item instanceof DividerItem;
    }

    @Override
    public int getColumnSpan(final int columnsPerRow) {
        // Returning the full column count makes the divider span the whole row of a multi-column
        // grid.
        return columnsPerRow;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(final ViewGroup parent) {
        final View view = inflate(parent, LAYOUT_RESOURCE_ID);
        return new AdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterContent items, final int position,
            final AdapterViewHolder viewHolder) {
        // Nothing to bind ...
    }

}
