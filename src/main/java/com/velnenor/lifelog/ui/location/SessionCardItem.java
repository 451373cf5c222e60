/*
 * Base adapter item for session cards: clicks and long clicks are accepted, long clicks are not
 * consumed, swiping is off and subclasses cannot turn it on, and each creator must supply onClick.
 */
package com.velnenor.lifelog.ui.location;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

abstract class SessionCardItem extends BaseAdapterItem<SessionCard> {

    SessionCardItem(SessionCard model) {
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
    public final boolean isSwipable() {
        return false;
    }

    @Override
    public abstract void onClick(AdapterViewHolder vh);

    @Override
    public boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public final void onSwipe(AdapterViewHolder vh) { }
}
