/*
 * Extends the plain tile delegate to show a warning icon on tiles with a LIMIT threshold. After
 * the base tile binding, the ratio of current progress to threshold picks the icon state: hidden
 * at 0.75 or below, fading from half to full opacity between 0.75 and 1, and at 1 or above fully
 * opaque with an endlessly pulsing scale animation. The running animator lives on the view holder
 * and is cancelled at the start of every bind and when the holder detaches, so a recycled holder
 * never keeps a pulse from another tile.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.utils.AnimUtils;

public class LimitTileDelegate extends TileDelegate {

    /**
     * Each pulse shrinks the icon to 85% and grows it back to full size.
     */
    private static final float MIN_SCALE = 0.85f;
    private static final float MAX_SCALE = 1.0f;
    /**
     * Opacity range used while the ratio is between the low and high thresholds.
     */
    private static final float MIN_ALPHA = 0.5f;
    private static final float MAX_ALPHA = 1.0f;
    /**
     * Length of one pulse cycle in milliseconds, as ValueAnimator measures duration.
     */
    private static final long PULSE_ANIMATION_DURATION = 750;
    /**
     * Thresholds are ratios of progress to threshold: above 0.75 the icon shows, at 1.0 or more it
     * pulses.
     */
    private static final float THRESHOLD_LOW = 0.75f;
    private static final float THRESHOLD_HIGH = 1.0f;

    public LimitTileDelegate(int type) {
        super(type);
    }

    /**
     * Claims positions whose model is a Tile with threshold type LIMIT; any other model answers
     * false.
     */
    @Override
    public boolean isForViewType(AdapterContent content, int position) {
        AdapterItem item = content.getItem(position);
        if (item.getModel() instanceof Tile) {
            Tile model = (Tile) item.getModel();
            return Tile.ThresholdType.LIMIT.equals(model.getThresholdType());
        }

        return false;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflate(parent, R.layout.dashboard_limit_tile_layout));
    }

    @Override
    public void onBindViewHolder(AdapterContent content, int position, AdapterViewHolder viewHolder) {

        // Base tile content is bound first; this method then adds only the warning icon state.
        super.onBindViewHolder(content, position, viewHolder);

        AdapterItem item = content.getItem(position);
        Tile tile = (Tile) item.getModel();

        ViewHolder vh = (ViewHolder) viewHolder;
        float currentProgress = tile.getCurrentProgress();
        int currentGoal = tile.getThreshold();
        // Float division because the progress is a float: a threshold of 0 gives Infinity for
        // positive progress and NaN for zero progress.
        float goalRatio = currentProgress / currentGoal;

        // Example: progress 5 with threshold 0 gives Infinity, reset to 0, so the icon is hidden.
        if (Float.isNaN(goalRatio) || Float.isInfinite(goalRatio)) {
            goalRatio = 0.0f;
        }

        // Stop any pulse animation left over from a previous bind of this view holder.
        cancelWarningAnimation(vh);

        // Tiles of any other threshold type get the icon hidden.
        if (Tile.ThresholdType.LIMIT.equals(tile.getThresholdType())) {
            // Example: progress 120 with threshold 100 gives a ratio of 1.2, so the icon is opaque
            // and pulses.
            if (goalRatio >= THRESHOLD_HIGH) {
                vh.mWarningIcon.setVisibility(View.VISIBLE);
                vh.mWarningIcon.setAlpha(1.0f);
                runWarningAnimation(vh);
            } else if (goalRatio > THRESHOLD_LOW) {
                vh.mWarningIcon.setVisibility(View.VISIBLE);
                // Maps the ratio into 0 to 1 across the fade range: a ratio of 0.875 gives t =
                // 0.125 / 0.25 = 0.5.
                float t = (goalRatio - THRESHOLD_LOW) / (THRESHOLD_HIGH - THRESHOLD_LOW);
                float alpha = AnimUtils.lerp(MIN_ALPHA, MAX_ALPHA, t);
                vh.mWarningIcon.setAlpha(alpha);
            } else {
                // A ratio of exactly 0.75 lands here, since the check above is strictly greater.
                vh.mWarningIcon.setVisibility(View.GONE);
            }
        } else {
            vh.mWarningIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and starts an endlessly repeating scale pulse on the warning icon and stores it on
     * the holder so later binds or detaching can cancel it.
     */
    private void runWarningAnimation(final ViewHolder vh) {

        // Starts at the low scale so the first frame matches the animator's first value.
        vh.mWarningIcon.setScaleX(MIN_SCALE);
        vh.mWarningIcon.setScaleY(MIN_SCALE);

        // Three values make each cycle run 0.85 up to 1.0 and back to 0.85.
        ValueAnimator animator = ValueAnimator.ofFloat(MIN_SCALE, MAX_SCALE, MIN_SCALE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                vh.mWarningIcon.setScaleX(animatedValue);
                vh.mWarningIcon.setScaleY(animatedValue);
            }
        });
        // Cancel and end both restore full scale, so a stopped pulse never leaves a shrunken icon
        // on a recycled view.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                vh.mWarningIcon.setScaleX(1.0f);
                vh.mWarningIcon.setScaleY(1.0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                vh.mWarningIcon.setScaleX(1.0f);
                vh.mWarningIcon.setScaleY(1.0f);
            }
        });
        animator.setDuration(PULSE_ANIMATION_DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        // An infinite repeat never ends on its own, so the stored animator must be cancelled.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        vh.mWarningAnimator = animator;
        vh.mWarningAnimator.start();
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing.
     */
    private void cancelWarningAnimation(ViewHolder vh) {
        if (vh.mWarningAnimator != null) {
            vh.mWarningAnimator.cancel();
            vh.mWarningAnimator = null;
        }
    }

    /**
     * Extends the plain tile holder, so the base bind gets the holder type it casts to.
     */
    static class ViewHolder extends TileDelegate.ViewHolder {

        private final ImageView mWarningIcon;
        /**
         * Null whenever no pulse is running.
         */
        private ValueAnimator mWarningAnimator;

        public ViewHolder(View view) {
            super(view);

            mWarningIcon = (ImageView) findView(R.id.tile_warning_icon);
        }

        @Override
        public void onDetach() {
            super.onDetach();

            if (mWarningAnimator != null) {
                mWarningAnimator.cancel();
                mWarningAnimator = null;
            }
        }
    }
}
