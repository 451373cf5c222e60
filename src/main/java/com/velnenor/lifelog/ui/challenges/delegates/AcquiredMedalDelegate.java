/*
 * Shows each Medal with a positive count as a grid cell, with the medal image, a colored badge
 * holding the count, and a circular progress ring toward the next medal. isForViewType picks the
 * item, onCreateViewHolder inflates the layout once per holder, and onBindViewHolder fills the
 * holder each time a cell is shown or recycled. Medals with a count of exactly zero are matched by
 * AvailableMedalDelegate instead, so the two delegates split Medal models between them.
 */
package com.velnenor.lifelog.ui.challenges.delegates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.ui.widget.CircularProgressImageView;
import com.velnenor.lifelog.ui.widget.MedalBadgeDrawable;
import com.velnenor.lifelog.utils.AnimUtils;
import com.squareup.picasso.Picasso;

/**
 * Adapter delegate, managing medal items that have been acquired.
 */
public class AcquiredMedalDelegate extends BaseAdapterDelegate {

    /**
     * Constructor, which associates a viewtype to this delegate.
     *
     * @param viewType The view type.
     */
    public AcquiredMedalDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        AdapterItem<?> item = items.getItem(position);
        // The count must be above zero. A count of zero goes to AvailableMedalDelegate, and a
        // negative count matches neither medal delegate.
        return item.getModel() instanceof Medal && ((Medal)item.getModel()).getCount() > 0;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.medal_acquired_layout));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder viewHolder) {
        final ViewHolder vh = (ViewHolder) viewHolder;
        final AdapterItem item = items.getItem(position);
        final Medal model = (Medal)item.getModel();
        final Context context = getContext(vh);
        Picasso.with(context).load(model.getImageUri()).noFade().into(vh.mBackground);
        // Color.parseColor throws IllegalArgumentException if either color string cannot be
        // parsed, so a bad color fails the whole bind.
        MedalBadgeDrawable medalBadgeDrawable = new MedalBadgeDrawable(
                context,
                Color.parseColor(model.getColor()),
                Color.parseColor(model.getSecondaryColor()));
        vh.mBadge.setBackground(medalBadgeDrawable);
        // Progress is measured within the current medal step, not from zero. With medalAt 10,
        // nextMedalAt 25 and count 16, the ring gets a range of 15 and a progress of 6.
        if (model.getNextMedalAt() > 0) {
            int lastMedalAt = model.getMedalAt();
            int diffChallenge = model.getNextMedalAt() - lastMedalAt;
            int diffProgress = model.getCount() - lastMedalAt;
            vh.mBackground.setValues(diffChallenge, diffProgress);
        } else {
            // When there is no next medal (nextMedalAt zero or below), the ring is drawn full, as
            // 1 of 1.
            vh.mBackground.setValues(1,1);
        }
        vh.mBadgeText.setText(String.valueOf(model.getCount()));
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind, so a recycled holder always clicks
                // through to the item it currently shows.
                item.onClick(vh);
            }
        });
    }

    @Override
    public int getColumnSpan(int spanCount) {
        // Always one grid column, whatever the span count.
        return 1;
    }

    private static class ViewHolder extends AdapterViewHolder {

        private final CircularProgressImageView mBackground = findView(R.id.background);
        private final View mBadge = findView(R.id.badge);
        private final TextView mBadgeText = findView(R.id.text);

        /**
         * Constructor for a View holder.
         *
         * @param itemView to associate a ViewHolder to
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // This runs once per holder rather than per bind, so the touch effect is attached only
            // when the view is created.
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);
        }
    }
}
