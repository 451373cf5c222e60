/*
 * Overlay that shows a one-time introduction balloon pointing at a graph area. Callers set the
 * graph rectangle and action bar height, then call show, which fades the balloon in after one
 * second. The first time, a global layout listener places the balloon's arrow and top margin from
 * the graph rectangle and then removes itself. The close button fades the balloon out, hides the
 * whole overlay and records in shared preferences that the introduction was shown.
 */
package com.velnenor.lifelog.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class ActivityDetailBalloon extends FrameLayout {
    private static final int INTRODUCTION_SHOW_DELAY = 1 * 1000;

    /**
     * Graph area the arrow points at; it must be set before the first layout pass after show,
     * because the layout listener reads its center.
     */
    private Rect mGraphViewRect;
    private int mActionBarHeight;
    private BalloonLayout mBalloonLayout;
    private Animator mBalloonLayoutFadeInAnimator;
    private Animator mBalloonLayoutFadeOutAnimator;
    /**
     * Set after the first positioning so later show calls do not add the layout listener again.
     */
    private boolean mAdjustedLayout = false;

    private Runnable mShowRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mAdjustedLayout) {
                mBalloonLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                        mBalloonGlobalLayoutListener);
            }
            if (mBalloonLayout != null) {
                mBalloonLayout.setVisibility(View.VISIBLE);
                if (mBalloonLayoutFadeInAnimator != null) {
                    mBalloonLayoutFadeInAnimator.start();
                }
            }
        }
    };

    private OnClickListener mCloseButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hide();
            finish();
        }

    };

    private Animator.AnimatorListener mBalloonLayoutAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Fade-out ends by taking the balloon out of layout, so it is no longer drawn or
            // touched.
            mBalloonLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mBalloonGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            float x = mBalloonLayout.getX();
            // Arrow x is relative to the balloon, e.g. a graph center x of 540 with the balloon at
            // x 100 puts the arrow at 440.
            mBalloonLayout.setArrowX(mGraphViewRect.centerX() - (int)x);

            Rect windowVisibleDisplayFrame = new Rect();
            getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
            int statusBarHeight = windowVisibleDisplayFrame.top;

            LayoutParams params = (LayoutParams)mBalloonLayout.getLayoutParams();
            // Top margin is graph center y minus the visible frame's top plus the action bar
            // height, e.g. 800 - 72 + 168 = 896.
            params.topMargin = mGraphViewRect.centerY() - statusBarHeight + mActionBarHeight;
            mBalloonLayout.setLayoutParams(params);

            // Removed after one run so later layouts, including the one triggered by
            // setLayoutParams above, do not move the balloon again.
            mBalloonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mAdjustedLayout = true;
        }
    };

    public ActivityDetailBalloon(Context context) {
        super(context);
    }

    public ActivityDetailBalloon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityDetailBalloon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The balloon, close button and introduction text must exist among this view's inflated
        // children, because they are looked up here.
        mBalloonLayout = (BalloonLayout) findViewById(R.id.activityDetailBalloonLayout);

        View closeButton = findViewById(R.id.introductionCloseImageButton);
        closeButton.setOnClickListener(mCloseButtonClickListener);

        TextView textView = (TextView) findViewById(R.id.introductionTextView);
        textView.setText(R.string.introduction_balloons_change_goal);

        mBalloonLayoutFadeInAnimator = AnimatorInflater.loadAnimator(getContext(),
                R.animator.introduction_fade_in_animator);
        mBalloonLayoutFadeInAnimator.setTarget(mBalloonLayout);

        mBalloonLayoutFadeOutAnimator = AnimatorInflater.loadAnimator(getContext(),
                R.animator.introduction_fade_out_animator);
        mBalloonLayoutFadeOutAnimator.setTarget(mBalloonLayout);
        // Only fade-out gets this listener, so the balloon becomes GONE when fading out ends,
        // while fade-in leaves visibility to mShowRunnable.
        mBalloonLayoutFadeOutAnimator.addListener(mBalloonLayoutAnimatorListener);
    }

    public void setGraphViewRect(Rect graphViewRect) {
        mGraphViewRect = graphViewRect;
    }

    public void setActionBarHeight(int actionBarHeight) {
        mActionBarHeight = actionBarHeight;
    }

    public void show() {
        // Cancelling any pending post first means repeated show calls within the delay show the
        // balloon once, one second after the last call.
        removeCallbacks(mShowRunnable);
        postDelayed(mShowRunnable, INTRODUCTION_SHOW_DELAY);
    }

    public void hide() {
        if (mBalloonLayoutFadeOutAnimator != null) {
            mBalloonLayoutFadeOutAnimator.start();
        }
    }

    /**
     * Hides the whole overlay at once, without waiting for the fade-out, and stores the flag that
     * the introduction has been shown.
     */
    private void finish() {
        setVisibility(View.GONE);
        SharedPreferencesHelper.setActivityDetailIntroductionShowed(getContext(), true);
    }
}
