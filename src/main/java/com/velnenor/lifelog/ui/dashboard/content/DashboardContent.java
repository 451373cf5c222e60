/*
 * Serves dashboard rows to a RecyclerView adapter from a list of tile items plus an optional mini
 * card that, when set, sits at position 0 and shifts every tile down by one. A map from tile model
 * id to item is rebuilt whenever the list is set, so tile updates can be routed by receiver id.
 * Every mutating method takes the adapter and calls its notify methods itself. All public methods
 * are synchronized on this instance.
 */
package com.velnenor.lifelog.ui.dashboard.content;

import android.support.v7.widget.RecyclerView;

import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.dashboard.delegate.TileItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of the dashboard. This content consist of two parts. The first
 * part is the list of tiles in the dashboard. The second part is an {@link com.velnenor.lifelog.ui.recyclerview.base.AdapterItem AdapterItem}
 * which will be placed as the first row in the dashboard. For example
 * this item could be a mini card.
 */
public class DashboardContent implements AdapterContent {
    /**
     * The mini card, when present, always takes adapter position 0.
     */
    private static final int MINI_CARD_INDEX = 0;

    /**
     * Null when there is no mini card; its presence adds one to the item count and to every tile's
     * position.
     */
    private AdapterItem mMiniCardItem;
    private final List<TileItem> mItemList = new ArrayList<>();
    /**
     * Keyed by each tile model's id; with duplicate ids the later item in the list wins, since put
     * overwrites.
     */
    private final Map<String, TileItem> mItemMap = new HashMap<>();

    /**
     * Copies the given items into this content's own list, then builds the id map from them.
     */
    public DashboardContent(List<TileItem> items) {
        mItemList.addAll(items);
        syncItemMap(items);
    }

    @Override
    public synchronized int getItemCount() {
        // Example: five tiles plus a mini card gives a count of 6.
        int size = mItemList.size();
        size += (mMiniCardItem != null ? 1 : 0);
        return size;
    }

    @Override
    public synchronized AdapterItem getItem(int position) {
        // Stays null for positions outside 0 to getItemCount() - 1.
        AdapterItem item = null;
        if (mMiniCardItem != null && position == MINI_CARD_INDEX) {
            item = mMiniCardItem;
        } else if (mMiniCardItem != null) {
            if (isValidIndex(position)) {
                item = mItemList.get(position - 1);
            }
        } else {
            if (isValidIndex(position)) {
                item = mItemList.get(position);
            }
        }

        return item;
    }

    /**
     * Sets the mini card.
     *
     * @param adapter The adapter.
     * @param card The mini card item to set.
     */
    public synchronized void setMiniCard(RecyclerView.Adapter adapter, AdapterItem card) {
        // Three cases: replacing a card notifies a change, passing null over an existing card
        // removes it, and a first card is inserted; null with no card does nothing.
        if (mMiniCardItem != null && card != null) {
            mMiniCardItem = card;
            adapter.notifyItemChanged(MINI_CARD_INDEX);
        } else if (mMiniCardItem != null) {
            mMiniCardItem = null;
            adapter.notifyItemRemoved(MINI_CARD_INDEX);
        } else if (card != null) {
            mMiniCardItem = card;
            adapter.notifyItemInserted(MINI_CARD_INDEX);
        }
    }

    /**
     * Clears the mini card.
     *
     * @param adapter The adapter.
     */
    public synchronized void clearMiniCard(RecyclerView.Adapter adapter) {
        // Does nothing when no mini card is set, so no stray removal is reported.
        if (mMiniCardItem != null) {
            mMiniCardItem = null;
            adapter.notifyItemRemoved(MINI_CARD_INDEX);
        }
    }

    /**
     * Empties the list and reports a full data change, then adds the new tiles, reports an
     * inserted range from position 0, and rebuilds the id map last.
     */
    public synchronized void swapTileList(RecyclerView.Adapter adapter, List<TileItem> list) {
        mItemList.clear();
        adapter.notifyDataSetChanged();
        int tileCount = list.size();

        mItemList.addAll(list);
        adapter.notifyItemRangeInserted(0, tileCount - 1);
        syncItemMap(list);
    }

    /**
     * Applies each update to the tile whose id matches its receiver, then reports changed rows.
     */
    public synchronized void updateTiles(RecyclerView.Adapter adapter, List<Tile.Update> updates) {
        boolean hasMiniCard = mMiniCardItem != null;
        // Worked once per call; with a mini card, a tile at list index 2 is reported at position
        // 3.
        int miniCardOffset = hasMiniCard ? 1 : 0;

        for (Tile.Update update : updates) {
            // Updates whose receiver id matches no tile are skipped.
            TileItem activityTile = mItemMap.get(update.getReceiver());
            if (activityTile != null) {
                Tile tile = activityTile.getModel();
                // The tile model decides whether the update changed it; only then is its row
                // notified.
                boolean changed = tile.handleUpdate(update);
                if (changed) {
                    int index = mItemList.indexOf(activityTile);
                    adapter.notifyItemChanged(index + miniCardOffset);
                }
            }
        }
    }

    /**
     * Clearing first keeps ids from a previous tile list from lingering in the map.
     */
    private void syncItemMap(List<TileItem> list) {
        mItemMap.clear();

        for (TileItem item : list) {
            mItemMap.put(item.getModel().getId(), item);
        }
    }

    /**
     * The bound counts the mini card, which is why getItem subtracts one when a card is present.
     */
    private boolean isValidIndex(int index) {
        return index >= 0 && index < getItemCount();
    }
}
