/*
 * Builds the dashboard's RecyclerView adapter on BaseAdapter, passing the given content and one
 * static list of four delegates, each with its own view type number: limit tiles, the edit tile,
 * plain tiles and summary cards.
 */
package com.velnenor.lifelog.ui.dashboard.adapter;

import com.velnenor.lifelog.ui.dashboard.delegate.EditTileDelegate;
import com.velnenor.lifelog.ui.dashboard.delegate.LimitTileDelegate;
import com.velnenor.lifelog.ui.dashboard.delegate.SummaryCardDelegate;
import com.velnenor.lifelog.ui.dashboard.delegate.TileDelegate;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for the dashboard.
 */
public class DashboardAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_LIMIT_TILE = 0;
    private static final int VIEW_TYPE_EDIT_TILE = 1;
    private static final int VIEW_TYPE_TILE = 2;
    private static final int VIEW_TYPE_SUMMARY = 3;

    /**
     * Static, so every DashboardAdapter instance shares these same delegate objects; the list is
     * filled once, when the class loads.
     */
    private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();

    static {
        DELEGATES.add(new LimitTileDelegate(VIEW_TYPE_LIMIT_TILE));
        DELEGATES.add(new EditTileDelegate(VIEW_TYPE_EDIT_TILE));
        DELEGATES.add(new TileDelegate(VIEW_TYPE_TILE));
        DELEGATES.add(new SummaryCardDelegate(VIEW_TYPE_SUMMARY));
    }

    public DashboardAdapter(AdapterContent content) {
        super(content, DELEGATES);

        // Stable ids tell RecyclerView that an item's id stays fixed, so it can keep views matched
        // to items across data changes.
        setHasStableIds(true);
    }
}
