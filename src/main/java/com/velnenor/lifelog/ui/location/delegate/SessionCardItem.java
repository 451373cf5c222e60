/*
 * Base for clickable session cards: subclasses must supply the tap action. Long presses are
 * accepted but reported unhandled by returning false. Swiping is disabled by final overrides, so
 * no subclass can turn it on.
 */
package com.velnenor.lifelog.ui.location.delegate;

import com.velnenor.lifelog.model.SessionCard;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

public abstract class SessionCardItem extends BaseAdapterItem<SessionCard> {

    public SessionCardItem(SessionCard model) {
        super(model);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public abstract void onClick(AdapterViewHolder viewHolder);

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    public boolean onLongClick(AdapterViewHolder viewHolder) {
        return false;
    }

    @Override
    public final boolean isSwipable() {
        return false;
    }

    @Override
    public final void onSwipe(AdapterViewHolder viewHolder) {

    }
}
