/*
 * Shows each Medal with a count of zero as a grid cell. An available medal shows only its image,
 * while a locked one is dimmed and shows the level at which it becomes available. A listener is
 * attached only for clickable items, and inside it, clicks on locked medals are ignored. Medals
 * with a positive count go to AcquiredMedalDelegate.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;
import com.squareup.picasso.Picasso;

/**
 * Adapter delegate, managing medal items that have not been acquired yet.
 */
public class AvailableMedalDelegate extends BaseAdapterDelegate {

    /**
     * Constructor, which associates a viewtype to this delegate.
     *
     * @param viewType The view type.
     */
    public AvailableMedalDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        AdapterItem<?> item = items.getItem(position);
        // Only a count of exactly zero matches here, the counterpart of AcquiredMedalDelegate's
        // check for a count above zero.
        return item.getModel() instanceof Medal && ((Medal)item.getModel()).getCount() == 0;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.medal_available_layout));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder viewHolder) {
        final ViewHolder vh = (ViewHolder) viewHolder;
        final AdapterItem item = items.getItem(position);
        final Medal model = (Medal)item.getModel();
        Picasso.with(getContext(vh)).load(model.getImageUri()).noFade().into(vh.mBackground);
        // Each branch sets the alpha and both visibilities, since a recycled holder may have been
        // bound to a medal in the other state.
        if (model.isAvailable()) {
            vh.mBackground.setAlpha(1f);
            vh.mText.setVisibility(View.GONE);
            vh.mBadge.setVisibility(View.GONE);
        } else {
            // Locked medals are dimmed to a quarter of full opacity, and the badge shows the level
            // from getAvailableAtLvl.
            vh.mBackground.setAlpha(0.25f);
            vh.mText.setVisibility(View.VISIBLE);
            vh.mBadge.setText(String.valueOf(model.getAvailableAtLvl()));
            vh.mBadge.setVisibility(View.VISIBLE);
        }
        if (item.isClickable()) {
            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A clickable but unavailable medal still receives touches, so this check is
                    // the only thing that keeps its click from reaching the item.
                    if (model.isAvailable()) { // Do not allow unavailable badges to be clicked
                        item.onClick(vh);
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled holder from keeping a previous item's click.
            vh.setOnClickListener(null);
        }
    }

    @Override
    public int getColumnSpan(int spanCount) {
        return 1;
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final ImageView mBackground = findView(R.id.background);
        private final TextView mText = findView(R.id.text);
        private final TextView mBadge = findView(R.id.badge);

        /**
         * Constructor for a View holder.
         *
         * @param itemView to associate a ViewHolder to
         */
        public ViewHolder(View itemView) {
            super(itemView);
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);
        }
    }
}
