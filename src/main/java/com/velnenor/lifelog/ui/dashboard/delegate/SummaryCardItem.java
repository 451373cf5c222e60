/*
 * Base adapter item for dashboard summary cards that wrap a CardItem model. Cards are clickable
 * and swipable but not long-clickable, and each subclass must supply its own click and swipe
 * handling.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

public abstract class SummaryCardItem extends BaseAdapterItem<CardItem> {

    public SummaryCardItem(CardItem model) {
        super(model);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isLongClickable() {
        return false;
    }

    @Override
    public boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public boolean isSwipable() {
        return true;
    }

    @Override
    public abstract void onSwipe(AdapterViewHolder vh);

    @Override
    public abstract void onClick(AdapterViewHolder vh);

}
