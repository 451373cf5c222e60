/*
 * Builds the manage dashboard panel's adapter on BaseAdapter with the given content and two
 * delegates: view type 0 for shown tiles and 1 for hidden ones. Each adapter gets its own delegate
 * objects.
 */
package com.velnenor.lifelog.ui.dashboard.adapter;

import com.velnenor.lifelog.ui.dashboard.delegate.HiddenTileDelegate;
import com.velnenor.lifelog.ui.dashboard.delegate.VisibleTileDelegate;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.Arrays;

/**
 * The adapter for the manage dashboard panel.
 */
public class ManageDashboardAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_VISIBLE_TILE = 0;
    private static final int VIEW_TYPE_HIDDEN_TILE = 1;

    public ManageDashboardAdapter(AdapterContent content) {
        super(content, Arrays.asList(new AdapterDelegate[]{
                new VisibleTileDelegate(VIEW_TYPE_VISIBLE_TILE),
                new HiddenTileDelegate(VIEW_TYPE_HIDDEN_TILE)
        }));

        // Item ids must stay fixed so RecyclerView can keep views matched to items across changes.
        setHasStableIds(true);
    }
}
