package com.velnenor.lifelog.ui.dashboard.delegate;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

/**
 * Class representing the divider in the dashboards.
 */
public class DividerItem extends BaseAdapterItem<Object> {

    /**
     * Each divider gets its own new Object as model, so no two dividers share a model instance.
     */
    public DividerItem() {
        super(new Object());
    }

    /**
     * All interaction is turned off: the divider never reacts to clicks, long clicks or swipes.
     */
    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void onClick(final AdapterViewHolder viewHolder) {
        //Empty because the divider is not clickable.
    }

    @Override
    public boolean isLongClickable() {
        return false;
    }

    @Override
    public boolean onLongClick(final AdapterViewHolder adapterViewHolder) {
        return false;
    }

    @Override
    public boolean isSwipable() {
        return false;
    }

    @Override
    public void onSwipe(final AdapterViewHolder viewHolder) {
        //Empty because the divider is not swipable.
    }

}
