/*
 * Binds Tile models into one-column dashboard tiles showing an icon, a progress background, a
 * value and a unit. On each bind it wires click and long-click to the adapter item and picks an
 * icon depending on whether the threshold is reached, caching icon drawables across all tiles. It
 * then either animates the background and value from the previous progress to the current one, or
 * sets the value directly. The running animator is stored in the ViewHolder: a new animation
 * cancels the old one, and detaching the holder cancels it.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.ui.widget.TileProgressBackground;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;

/**
 * An adapter delegate for dashboard tiles.
 */
public class TileDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.dashboard_tile_layout;
    /**
     * Static, so all instances share it; it holds up to 24 drawables keyed by icon resource id and
     * drops the least recently used one when full.
     */
    private static final LruCache<Integer, Drawable> mDrawableCache = new LruCache<>(24);

    public TileDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        // Matches any Tile model, whether or not it is visible.
        AdapterItem<?> item = items.getItem(position);
        return item.getModel() instanceof Tile;
    }

    @Override
    public int getColumnSpan(int columns) {
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent items,
            final int position, final AdapterViewHolder viewHolder) {
        final AdapterItem<?> item = items.getItem(position);
        final Tile tile = (Tile) item.getModel();
        final ViewHolder vh = (ViewHolder) viewHolder;

        final Context context = getContext(vh);

        // The listener is replaced on every bind so a recycled holder always reports clicks to the
        // item it currently shows.
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.onClick(viewHolder);
            }
        });

        if (item.isLongClickable()) {
            vh.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return item.onLongClick(vh);
                }
            });
        } else {
            // Clears a listener left over from an earlier bind of a long-clickable item in this
            // holder.
            vh.setOnLongClickListener(null);
        }

        final Tile.Style style = tile.getStyle();
        float currentProgress = tile.getCurrentProgress();
        final int currentThreshold = tile.getThreshold();
        final int previousThreshold = tile.getPreviousThreshold();
        // Float division, e.g. progress 3000 with threshold 10000 gives 0.3; a threshold of 0
        // gives Infinity, or NaN when progress is also 0, and both are reset to 0.
        float thresholdRatio = currentProgress / currentThreshold;
        if (Float.isNaN(thresholdRatio) || Float.isInfinite(thresholdRatio)) {
            thresholdRatio = 0;
        }
        float previousThresholdRatio = tile.getPreviousProgress() / tile.getPreviousThreshold();
        if (Float.isNaN(previousThresholdRatio) || Float.isInfinite(previousThresholdRatio)) {
            previousThresholdRatio = 0;
        }

        boolean hasThreshold = tile.hasThreshold();
        int iconResId;
        // The threshold-reached icon is used only when the tile has a threshold and the ratio is
        // at least 1, e.g. 10000 of 10000.
        if (hasThreshold && (thresholdRatio >= 1)) {
            iconResId = style.getIconThresholdReachedResId();
        } else {
            iconResId = style.getIconResId();
        }
        // On a cache miss, setImageResource loads the drawable and the result is stored; later
        // binds with the same id reuse that drawable.
        Drawable icon = mDrawableCache.get(iconResId);
        if (icon == null) {
            vh.mIcon.setImageResource(iconResId);
            mDrawableCache.put(iconResId, vh.mIcon.getDrawable());
        } else {
            vh.mIcon.setImageDrawable(icon);
        }

        vh.mBackground.setHasGoal(hasThreshold);
        vh.mBackground.setColors(style.getLightColor(), style.getDarkColor());

        final float previousProgress = tile.getPreviousProgress();
        // && binds tighter than ||. The tile animates when goal presence changed, or when previous
        // progress is not -1 and either progress or threshold differs, e.g. previous 2000 and
        // current 3000.
        if (hasThreshold != tile.getPreviousHasThreshold()
                || previousProgress != -1 &&
                        (previousProgress != currentProgress ||
                                previousThreshold != currentThreshold)) {
            animateValueChange(vh, style, currentProgress, thresholdRatio,
                               previousProgress, previousThresholdRatio);
        } else {
            // Cancelling fires onAnimationCancel, which writes that animation's final text and
            // background progress and clears mAnimator; the value text is then set from the
            // current progress.
            if (vh.mAnimator != null) {
                vh.mAnimator.cancel();
            }
            String value = style.getFormattedValue(context, currentProgress);
            // Comparing first skips setText when the text is unchanged.
            if (!value.equals(vh.mCurrentValue.getText())) {
                vh.mCurrentValue.setText(value);
            }
        }

        // The unit receives true only when the current progress is exactly 1.
        String unit = style.getUnit(currentProgress == 1f);
        if (!unit.equals(vh.mUnit.getText())) {
            vh.mUnit.setText(unit);
        }
    }

    /**
     * Runs a 400 ms accelerate-decelerate animation that moves the background from
     * previousGoalRatio to goalRatio. On each frame the value text follows the same animated
     * fraction from previousProgress to currentProgress.
     */
    private void animateValueChange(final ViewHolder vh,
            final Tile.Style style,
            final float currentProgress,
            final float goalRatio,
            final float previousProgress,
            final float previousGoalRatio) {

        final Context context = ViewHolderUtils.getApplicationContext(vh);
        ValueAnimator animator = ValueAnimator.ofFloat(previousGoalRatio, goalRatio);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                vh.mBackground.setProgress(fraction);

                float valueFloat = AnimUtils.lerp(previousProgress, currentProgress,
                        valueAnimator.getAnimatedFraction());
                // Previous progress can be -1 when only goal presence changed; the clamp keeps the
                // shown value from going below 0, e.g. -1 at fraction 0 shows 0.
                valueFloat = Math.max(0, valueFloat);
                String value = style.getFormattedValue(context, valueFloat);
                vh.mCurrentValue.setText(value);
            }
        });
        // End and cancel both snap the text and background to the final values and clear
        // mAnimator, so the next bind does not cancel a finished animator.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vh.mAnimator = null;
                String value = style.getFormattedValue(context, currentProgress);
                if (!value.equals(vh.mCurrentValue.getText())) {
                    vh.mCurrentValue.setText(value);
                }
                vh.mBackground.setProgress(goalRatio);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                vh.mAnimator = null;
                String value = style.getFormattedValue(context, currentProgress);
                if (!value.equals(vh.mCurrentValue.getText())) {
                    vh.mCurrentValue.setText(value);
                }
                vh.mBackground.setProgress(goalRatio);
            }
        });
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The old animator is cancelled before the new one is assigned; its cancel callback sets
        // mAnimator to null, which would otherwise wipe out the reference to the new animator.
        if (vh.mAnimator != null) {
            vh.mAnimator.cancel();
        }
        vh.mAnimator = animator;
        vh.mAnimator.start();
    }

    /**
     * Holds the tile views and the animator currently running on them, which is null when none is
     * running.
     */
    static class ViewHolder extends AdapterViewHolder {

        private final ImageView mIcon;
        private final TextView mCurrentValue;
        private final TileProgressBackground mBackground;
        private final TextView mUnit;
        private ValueAnimator mAnimator;

        public ViewHolder(View itemView) {
            super(itemView);

            // Touch-raise behaviour is set once when the holder is created, not on every bind.
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);

            mBackground = (TileProgressBackground) findView(R.id.tile_background);
            mIcon = (ImageView) findView(R.id.tile_icon);
            mCurrentValue = (TextView) findView(R.id.tile_value);
            mUnit = (TextView) findView(R.id.tile_unit);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cancelling here stops a running animation from updating views after the holder is
            // detached.
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
        }
    }

}
