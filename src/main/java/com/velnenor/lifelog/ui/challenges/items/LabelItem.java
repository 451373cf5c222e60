/*
 * Adapter item whose model is an Integer that the label delegate binds as a string resource id.
 * Every interaction is turned off, and the final overrides stop subclasses from turning them back
 * on.
 */
package com.velnenor.lifelog.ui.challenges.items;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

/**
 * Item for labels.
 */
public class LabelItem extends BaseAdapterItem<Integer> {

    public LabelItem(Integer model) {
        super(model);
    }

    @Override
    public String toString() {
        // Joins the simple class name and the model value with "#"; a null model prints "null".
        return getClass().getSimpleName() + "#" + getModel();
    }

    @Override
    public final boolean isClickable() {
        // Labels never respond to clicks, long clicks or swipes, so the handlers below do nothing.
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

}
