/*
 * Holds a card's root view and looks up its "card_content" group once, so binding can fill it
 * without searching the view tree again.
 */
package com.velnenor.lifelog.ui.card;

import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;

/**
 * View holder for adapter.
 */
public class CardViewHolder extends AdapterViewHolder {
    private final ViewGroup mContentView;

    public CardViewHolder(final View itemView) {
        super(itemView);
        mContentView = (ViewGroup) itemView.findViewById(R.id.card_content);
    }

    public ViewGroup getContentView() {
        return mContentView;
    }
}
