/*
 * Shows or hides every child after the first when the first child is tapped, fading the content
 * over 300 ms. onFinishInflate wires the tap and hides the content, so the children must come from
 * inflation. expand and collapse set mExpanded, start the fade through animateContent and then
 * tell the listener. Only one fade runs at a time: a new one cancels the old one, and a cancelled
 * fade-out leaves its children visible.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a header and whose other children are the content. A tap
 * on the header shows or hides the content; it starts hidden.
 */
public class ExpandableLayout extends LinearLayout {
    /**
     * In milliseconds. It is passed both to the fade and to the listener, so listeners can time
     * their own animations to match.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * Told when the content starts to show or hide, with the duration of the change.
     */
    public interface OnStateChangedListener {
        void onExpand(long animationDuration);

        void onCollapse(long animationDuration);
    }

    private OnStateChangedListener mListener;
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Without children there is no header to tap, and the hiding loop below does nothing
        // either.
        if (getChildCount() > 0) {
            getChildAt(0).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpanded) {
                        collapse();
                    } else {
                        expand();
                    }
                }
            });
        }
        // Starts at 1 to skip the header. Children added after inflation are not hidden here.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
    }

    public void setListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        // The content is made visible before the fade starts, so the children take part in layout
        // at once; the fade then takes their alpha from 0 to 1.
        mExpanded = true;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        animateContent(true);
        if (mListener != null) {
            mListener.onExpand(ANIMATION_DURATION);
        }
    }

    public void collapse() {
        // The children stay visible while they fade out. They become GONE only when the fade-out
        // ends without being cancelled.
        mExpanded = false;
        animateContent(false);
        if (mListener != null) {
            mListener.onCollapse(ANIMATION_DURATION);
        }
    }

    private void animateContent(final boolean show) {
        // Cancelling fires the old animator's cancel and end callbacks. Its own flag then stops a
        // fade-out from hiding children that a new expand has just shown.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Always covers the full range, 0 to 1 or 1 to 0, whatever alpha the children had when the
        // earlier fade was cancelled.
        mAnimator = ValueAnimator.ofFloat(show ? 0f : 1f, show ? 1f : 0f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                for (int i = 1; i < getChildCount(); i++) {
                    getChildAt(i).setAlpha(alpha);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Each animator has its own flag, so cancelling one fade never affects how the next
            // one ends.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show && !mCancelled) {
                    for (int i = 1; i < getChildCount(); i++) {
                        getChildAt(i).setVisibility(GONE);
                    }
                }
            }
        });
        mAnimator.start();
    }
}
