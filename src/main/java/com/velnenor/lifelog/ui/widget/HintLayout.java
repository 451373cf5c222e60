/*
 * Builds a full-screen hint overlay in code: a padded vertical text block pinned to the bottom,
 * and an optional highlight view centred on a point. Callers set the texts and the point, then
 * register an OnViewReadyListener. The listener fires once, after the first layout with a non-zero
 * size; at that point getBackgroundRadius gives the radius a circle around the point needs to
 * cover the layout. The fade methods animate only the text block. tearDown removes the pending
 * layout listener and the ready listener.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen hint: a title, a body and an optional counter, with a view drawn around the point
 * the hint is about. The point is where the reveal of the hint grows from.
 */
public class HintLayout extends FrameLayout {
    private static final long TEXT_FADE_DURATION = 300;
    /**
     * Converted to pixels using the screen density: at density 2 the text block gets 48 px of
     * padding on each side.
     */
    private static final int TEXT_PADDING_DP = 24;

    /**
     * Told once the layout has its size, so that animations from the highlight can start.
     */
    public interface OnViewReadyListener {
        void onViewReady(HintLayout hintLayout);
    }

    private final LinearLayout mTextContainer;
    private final TextView mTitle;
    private final TextView mBody;
    private final TextView mCounter;

    /**
     * Never null, because setHighlightPosition replaces a null argument with (0, 0).
     */
    private PointF mHighlightPosition = new PointF();
    private View mHighlightView;
    private OnViewReadyListener mOnViewReadyListener;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public HintLayout(Context context) {
        super(context);
        int padding = (int) (TEXT_PADDING_DP * getResources().getDisplayMetrics().density);
        mTextContainer = new LinearLayout(context);
        mTextContainer.setOrientation(LinearLayout.VERTICAL);
        mTextContainer.setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setTextSize(22);
        mBody = new TextView(context);
        mBody.setTextSize(16);
        mCounter = new TextView(context);
        // Hidden until setCounterText is first called. No method here hides it again.
        mCounter.setVisibility(GONE);
        mTextContainer.addView(mTitle);
        mTextContainer.addView(mBody);
        mTextContainer.addView(mCounter);
        addView(mTextContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setBody(CharSequence body) {
        mBody.setText(body);
    }

    public void setCounterText(CharSequence counter) {
        mCounter.setText(counter);
        mCounter.setVisibility(VISIBLE);
    }

    public void setTextColor(int color) {
        mTitle.setTextColor(color);
        mBody.setTextColor(color);
        mCounter.setTextColor(color);
    }

    public void setHighlightPosition(PointF position) {
        // The given object is stored as it is, so changing it later moves the highlight at the
        // next layout.
        mHighlightPosition = position != null ? position : new PointF();
        // onLayout places the highlight view from this position, which is why a new layout is
        // requested.
        requestLayout();
    }

    public PointF getHighlightPosition() {
        return mHighlightPosition;
    }

    /**
     * The view drawn centred on the highlight position; null for none.
     */
    public void setHighlightView(View view) {
        // The old view is removed before the new one is added, so the layout holds at most one
        // highlight view.
        if (mHighlightView != null) {
            removeView(mHighlightView);
        }
        mHighlightView = view;
        if (view != null) {
            // Added after the text block, so it is drawn above it. Its position is set in
            // onLayout, not by FrameLayout gravity.
            addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The distance from the highlight position to the farthest corner: a circle of this radius
     * around the position covers the whole layout.
     */
    public float getBackgroundRadius() {
        // Example: in a 1080 x 1920 layout with the position at (200, 300), dx = 880 and dy =
        // 1620, giving a radius of about 1843.
        float dx = Math.max(mHighlightPosition.x, getWidth() - mHighlightPosition.x);
        float dy = Math.max(mHighlightPosition.y, getHeight() - mHighlightPosition.y);
        return (float) Math.hypot(dx, dy);
    }

    public void setOnViewReadyListener(OnViewReadyListener listener) {
        mOnViewReadyListener = listener;
        // Only one layout listener is ever registered. A later call just replaces the listener
        // that it will notify.
        if (mLayoutListener == null) {
            mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes with a zero size are ignored, so the listener is told only
                    // once the layout has a real size, and only once.
                    if (getWidth() > 0 && getHeight() > 0) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mLayoutListener = null;
                        if (mOnViewReadyListener != null) {
                            mOnViewReadyListener.onViewReady(HintLayout.this);
                        }
                    }
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    /**
     * Hides the texts so that {@link #fadeInText()} can show them.
     */
    public void prepareTextFadeAnimation() {
        mTextContainer.setAlpha(0f);
    }

    public void fadeInText() {
        // Both fades use the text block's ViewPropertyAnimator, so starting one replaces a fade
        // that is still running. After a fade-out the block stays in layout at alpha 0.
        mTextContainer.animate().alpha(1f).setDuration(TEXT_FADE_DURATION).start();
    }

    public void fadeOutText() {
        mTextContainer.animate().alpha(0f).setDuration(TEXT_FADE_DURATION).start();
    }

    /**
     * Stops the animations and drops the listeners; the layout is not used again.
     */
    public void tearDown() {
        if (mLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
        mOnViewReadyListener = null;
        mTextContainer.animate().cancel();
        // Also clears any click listener the caller set on the layout.
        setOnClickListener(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHighlightView != null) {
            int w = mHighlightView.getMeasuredWidth();
            int h = mHighlightView.getMeasuredHeight();
            // Centres the view on the position. Integer halves round down, so a 25 px wide view at
            // x = 100 spans 88 to 113.
            int x = (int) mHighlightPosition.x - w / 2;
            int y = (int) mHighlightPosition.y - h / 2;
            mHighlightView.layout(x, y, x + w, y + h);
        }
    }
}
