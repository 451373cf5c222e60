/*
 * Adapter item holding the player model for the level row. It takes no user interaction: clicks,
 * long clicks and swipes are all turned off.
 */
package com.velnenor.lifelog.ui.challenges.items;

import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

public class PlayerItem extends BaseAdapterItem<Player> {

    public PlayerItem(Player player) {
        super(player);
    }

    @Override
    public boolean isClickable() {
        // Unlike the other overrides here, isClickable is not final, so a subclass could make the
        // row clickable while onClick stays empty.
        return false;
    }

    @Override
    public final void onClick(AdapterViewHolder vh) {
    }

    @Override
    public final boolean isLongClickable() {
        return false;
    }

    @Override
    public final boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public final boolean isSwipable() {
        return false;
    }

    @Override
    public final void onSwipe(AdapterViewHolder vh) {

    }

    @Override
    public String toString() {
        // Reads the player's id directly, so calling toString with a null player throws, even
        // though the delegate accepts a null model by hiding the row.
        return getClass().getSimpleName() + "#" + getModel().getId();
    }
}
