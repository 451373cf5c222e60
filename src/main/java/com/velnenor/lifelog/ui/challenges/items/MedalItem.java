/*
 * Adapter item for a medal. A tap shows the medal's title in a short toast, and long clicks and
 * swipes are turned off. Unlike the challenge items, its methods are not final.
 */
package com.velnenor.lifelog.ui.challenges.items;

import android.widget.Toast;

import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;

public class MedalItem extends BaseAdapterItem<Medal> {
    public MedalItem(Medal model) {
        super(model);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public void onClick(AdapterViewHolder vh) {
        // Uses the item view's context, so the toast works from any host; the title comes from the
        // Medal model.
        Toast.makeText(vh.itemView.getContext(), getModel().getTitle(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isLongClickable() {
        // Long clicks and swipes are disabled, which leaves onLongClick and onSwipe as no-ops.
        return false;
    }

    @Override
    public boolean onLongClick(AdapterViewHolder vh) {
        return false;
    }

    @Override
    public boolean isSwipable() {
        return false;
    }

    @Override
    public void onSwipe(AdapterViewHolder vh) {

    }
}
