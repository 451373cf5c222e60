/*
 * Base adapter item for Tile models: clickable and long-clickable, with swiping turned off by
 * final overrides that subclasses cannot change. The default long click returns false, and each
 * subclass must supply onClick.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

/**
 * An abstract Adapter item for tiles.
 */
public abstract class TileItem extends BaseAdapterItem<Tile> {

    public TileItem(Tile model) {
        super(model);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    public boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public final boolean isSwipable() {
        return false;
    }

    /**
     * Left empty because isSwipable is always false.
     */
    @Override
    public final void onSwipe(AdapterViewHolder vh) {

    }

    @Override
    public abstract void onClick(AdapterViewHolder vh);

}
