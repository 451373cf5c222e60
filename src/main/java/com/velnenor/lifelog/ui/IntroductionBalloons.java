/*
 * Runs a two-part onboarding overlay with an upper balloon that has one page and a bottom balloon
 * that has two, each with its own page index read from and written back to shared preferences.
 * show() binds each unfinished balloon to its child view, sets its text and animators, then posts
 * a fade-in one second later. A close tap fades the balloon out and advances its page index. When
 * a fade-out ends, the balloon reference is cleared, and once both indexes are past their last
 * page the whole overlay hides and records that the introduction was shown. setGraphViewRect and
 * setActionBarHeight feed the bottom balloon's placement, so they must be called before that
 * balloon is laid out.
 */
package com.velnenor.lifelog.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class IntroductionBalloons extends FrameLayout {

    /**
     * The bottom balloon counts as closed once its index reaches 2, so pages 0 and 1 are shown.
     */
    private static final int BOTTOM_INTRODUCTION_MAX_PAGE_INDEX = 2;

    /**
     * The upper balloon counts as closed once its index reaches 1, so only page 0 is shown.
     */
    private static final int UPPER_INTRODUCTION_MAX_PAGE_INDEX = 1;

    /**
     * Milliseconds between show() and the start of each fade-in.
     */
    private static final int INTRODUCTION_SHOW_DELAY = 1000;

    /**
     * Indexed by the upper page index, so an index outside the array leaves the text view's
     * existing text in place.
     */
    private final int[] mUpperIntroductionTextIds = {
            R.string.introduction_balloons_journey_view
    };

    private final int[] mBottomIntroductionTextIds = {
            R.string.introduction_balloons_dashboard,
            R.string.stride_length_balloon_txt
    };

    /**
     * Null until updateUpperIntroductionLayout finds the view, and set back to null when its
     * fade-out ends, which turns the upper show and hide calls into no-ops.
     */
    private BalloonLayout mUpperIntroductionLayout;

    private BalloonLayout mBottomIntroductionLayout;

    private Animator mUpperIntroductionFadeInAnimator;

    private Animator mUpperIntroductionFadeOutAnimator;

    private Animator mBottomIntroductionFadeInAnimator;

    private Animator mBottomIntroductionFadeOutAnimator;

    /**
     * Zero-based and persisted after every close, so a restart resumes at the same page.
     */
    private int mUpperIntroductionPageIndex;

    private int mBottomIntroductionPageIndex;

    // Pixel of current action bar height.
    private int mActionBarHeight;

    // Actual visible area of graph view.
    private Rect mGraphViewRect;

    // Timeline arrow's x position on the screen coordinate.
    private int mTimelineArrowX;

    /**
     * Handles the upper close button, which updateUpperIntroductionLayout wires to this listener.
     */
    private View.OnClickListener mUpperIntroductionCloseClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks repeat taps during the fade-out, which would otherwise advance the
                    // index more than once.
                    v.setEnabled(false);
                    hideUpperIntroductionLayout();
                    // The reference is dropped when the fade-out ends. Once it is null, the
                    // show and hide methods for the upper balloon do nothing.
                    mUpperIntroductionPageIndex++;
                    // The index is stored right away, not when the fade-out ends, so the closed
                    // state survives even if the animation never finishes.
                    SharedPreferencesHelper.setUpperIntroductionPageIndex(getContext(),
                            mUpperIntroductionPageIndex);
                }
            };

    /**
     * Handles the bottom close button. Unlike the upper one, this button is re-enabled in
     * updateBottomIntroductionLayout, because the same view serves both bottom pages.
     */
    private View.OnClickListener mBottomIntroductionCloseClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomIntroductionLayout.findViewById(R.id.introductionCloseImageButton)
                            .setEnabled(false);
                    hideBottomIntroductionLayout();
                    // The cleared layout reference means page 1 appears only when show() runs
                    // again and re-binds the view with the new text.
                    mBottomIntroductionPageIndex++;
                    SharedPreferencesHelper.setBottomIntroductionPageIndex(getContext(),
                            mBottomIntroductionPageIndex);
                }
            };

    /**
     * Posted by showUpperIntroductionLayoutDelayed, so the fade-in starts only after the delay.
     */
    private Runnable mUpperIntroductionAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            showUpperIntroductionLayout();
        }
    };

    private Runnable mBottomIntroductionAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            showBottomIntroductionLayout();
        }
    };

    /**
     * Attached only to the upper fade-out animator, so onAnimationEnd marks the end of a close.
     */
    private Animator.AnimatorListener mUpperIntroductionAnimatorListener =
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mUpperIntroductionLayout != null) {
                        mUpperIntroductionLayout.setVisibility(GONE);
                        mUpperIntroductionLayout = null;
                    }
                    // Whichever balloon finishes fading out last, with both indexes past their
                    // final page, hides the overlay.
                    if (checkClosedAllPage()) {
                        finish();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            };

    private Animator.AnimatorListener mBottomIntroductionAnimatorListener =
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mBottomIntroductionLayout != null) {
                        mBottomIntroductionLayout.setVisibility(GONE);
                        mBottomIntroductionLayout = null;
                    }
                    if (checkClosedAllPage()) {
                        finish();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            };

    /**
     * Runs once, on the first layout after the upper balloon is bound, when getX() holds its real
     * position.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mTimelineBalloonGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float x = mUpperIntroductionLayout.getX();
                    // Set arrow's x position relative to balloon layout's coordinate .
                    mUpperIntroductionLayout.setArrowX(mTimelineArrowX - (int) x);
                    ViewTreeObserver obs = mUpperIntroductionLayout.getViewTreeObserver();
                    // Removed after the first run so later layouts don't keep moving the arrow.
                    obs.removeOnGlobalLayoutListener(this);
                }
            };

    /**
     * Runs once after layout, when getHeight() is known, and lines the bottom balloon's lower edge
     * up with the graph's lower edge. mGraphViewRect must already be set.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGraphBalloonGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    getWindowVisibleDisplayFrame(rect);
                    // The top of the visible display frame is used as the status bar height.
                    final int statusBarHeight = rect.top;

                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) mBottomIntroductionLayout.getLayoutParams();

                    // Turns the graph's screen y into this layout's space below the status bar and
                    // action bar. For example, bottom 1500, status bar 60, action bar 140 and
                    // balloon height 300 give a top margin of 1000.
                    layoutParams.topMargin = mGraphViewRect.bottom - statusBarHeight
                            - mActionBarHeight - mBottomIntroductionLayout.getHeight();
                    mBottomIntroductionLayout.setLayoutParams(layoutParams);

                    ViewTreeObserver obs = mBottomIntroductionLayout.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                }
            };

    /**
     * All three constructors run initialize, so the page indexes and arrow position are ready
     * before show().
     */
    public IntroductionBalloons(Context context) {
        super(context);
        initialize();
    }

    public IntroductionBalloons(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public IntroductionBalloons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Reads both persisted page indexes and works out where the timeline arrow sits on the screen.
     */
    private void initialize() {
        mUpperIntroductionPageIndex =
                SharedPreferencesHelper.getUpperIntroductionPageIndex(getContext());
        mBottomIntroductionPageIndex =
                SharedPreferencesHelper.getBottomIntroductionPageIndex(getContext());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // The arrow sits at half the display width in pixels, for example 540 on a screen 1080
        // pixels wide.
        mTimelineArrowX = (dm.widthPixels) / 2;
    }

    /**
     * Both balloons are bound and made visible before either fade-in is scheduled, and the two are
     * scheduled with the same delay.
     */
    void show() {
        if (!checkUpperInstructionClosed()) {
            updateUpperIntroductionLayout();
        }
        if (!checkBottomInstructionClosed()) {
            updateBottomIntroductionLayout();
        }
        if (!checkUpperInstructionClosed()) {
            showUpperIntroductionLayoutDelayed(INTRODUCTION_SHOW_DELAY);
        }
        if (!checkBottomInstructionClosed()) {
            showBottomIntroductionLayoutDelayed(INTRODUCTION_SHOW_DELAY);
        }
    }

    /**
     * Only page 0 binds a view. Any other index leaves the layout reference as it is, and if that
     * is null the rest is skipped.
     */
    private void updateUpperIntroductionLayout() {
        switch (mUpperIntroductionPageIndex) {
            case 0:
                mUpperIntroductionLayout = (BalloonLayout) findViewById(R.id.timelineBalloonLayout);
                if (mUpperIntroductionLayout != null) {
                    ViewTreeObserver vto = mUpperIntroductionLayout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(mTimelineBalloonGlobalLayoutListener);
                }
                break;
            default:
                break;
        }
        if (mUpperIntroductionLayout != null) {
            View closeButtonView =
                    mUpperIntroductionLayout.findViewById(R.id.introductionCloseImageButton);
            closeButtonView.setOnClickListener(mUpperIntroductionCloseClickListener);
            TextView descText = (TextView) mUpperIntroductionLayout
                    .findViewById(R.id.introductionTextView);
            if (mUpperIntroductionPageIndex < mUpperIntroductionTextIds.length) {
                descText.setText(mUpperIntroductionTextIds[mUpperIntroductionPageIndex]);
            }
            // A fresh animator pair is loaded on every bind, and the fade-out gets the listener
            // that clears the reference when it ends.
            mUpperIntroductionFadeInAnimator = AnimatorInflater
                    .loadAnimator(getContext(), R.animator.introduction_fade_in_animator);
            mUpperIntroductionFadeInAnimator.setTarget(mUpperIntroductionLayout);
            mUpperIntroductionFadeOutAnimator = AnimatorInflater
                    .loadAnimator(getContext(), R.animator.introduction_fade_out_animator);
            mUpperIntroductionFadeOutAnimator.setTarget(mUpperIntroductionLayout);
            mUpperIntroductionFadeOutAnimator.addListener(mUpperIntroductionAnimatorListener);
            mUpperIntroductionLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs from the posted runnable. It does nothing if the balloon was never bound or has already
     * been cleared by a fade-out.
     */
    void showUpperIntroductionLayout() {
        if (mUpperIntroductionLayout != null) {
            mUpperIntroductionLayout.setVisibility(VISIBLE);
            if (mUpperIntroductionFadeInAnimator != null) {
                mUpperIntroductionFadeInAnimator.start();
            }
        }
    }

    /**
     * Removing any queued runnable first means repeated calls restart the delay rather than
     * starting the fade-in twice.
     */
    void showUpperIntroductionLayoutDelayed(int delayMillis) {
        removeCallbacks(mUpperIntroductionAnimationRunnable);
        postDelayed(mUpperIntroductionAnimationRunnable, delayMillis);
    }

    /**
     * Both the layout and its fade-out animator must exist, since the animator's listener is what
     * hides and releases the layout.
     */
    void hideUpperIntroductionLayout() {
        if (mUpperIntroductionLayout != null && mUpperIntroductionFadeOutAnimator != null) {
            mUpperIntroductionFadeOutAnimator.start();
        }
    }

    /**
     * Pages 0 and 1 share one view, and only the text changes between them.
     */
    private void updateBottomIntroductionLayout() {
        switch (mBottomIntroductionPageIndex) {
            case 0:
            case 1:
                View graphView = findViewById(R.id.graphBalloonLayout);
                // The instanceof check leaves the reference unset, and the rest of the method
                // skipped, when the view is missing or of another type.
                if (graphView instanceof BalloonLayout) {
                    mBottomIntroductionLayout = (BalloonLayout) graphView;
                    ViewTreeObserver vto = mBottomIntroductionLayout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(mGraphBalloonGlobalLayoutListener);
                }
                break;
            default:
                break;
        }
        if (mBottomIntroductionLayout != null) {
            View closeButtonView =
                    mBottomIntroductionLayout.findViewById(R.id.introductionCloseImageButton);
            closeButtonView.setEnabled(true);
            closeButtonView.setOnClickListener(mBottomIntroductionCloseClickListener);
            TextView descText = (TextView) mBottomIntroductionLayout
                    .findViewById(R.id.introductionTextView);
            // An index outside the text array keeps the current text.
            if (mBottomIntroductionPageIndex < mBottomIntroductionTextIds.length) {
                descText.setText(mBottomIntroductionTextIds[mBottomIntroductionPageIndex]);
            }
            mBottomIntroductionFadeInAnimator = AnimatorInflater
                    .loadAnimator(getContext(), R.animator.introduction_fade_in_animator);
            mBottomIntroductionFadeInAnimator.setTarget(mBottomIntroductionLayout);
            mBottomIntroductionFadeOutAnimator = AnimatorInflater
                    .loadAnimator(getContext(), R.animator.introduction_fade_out_animator);
            mBottomIntroductionFadeOutAnimator.setTarget(mBottomIntroductionLayout);
            mBottomIntroductionFadeOutAnimator.addListener(mBottomIntroductionAnimatorListener);
            mBottomIntroductionLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing once the bottom reference has been cleared at the end of a fade-out.
     */
    void showBottomIntroductionLayout() {
        if (mBottomIntroductionLayout != null) {
            mBottomIntroductionLayout.setVisibility(VISIBLE);
            if (mBottomIntroductionFadeInAnimator != null) {
                mBottomIntroductionFadeInAnimator.start();
            }
        }
    }

    /**
     * As with the upper balloon, a call made while one is queued replaces it and restarts the
     * delay.
     */
    void showBottomIntroductionLayoutDelayed(int delayMillis) {
        removeCallbacks(mBottomIntroductionAnimationRunnable);
        postDelayed(mBottomIntroductionAnimationRunnable, delayMillis);
    }

    void hideBottomIntroductionLayout() {
        if (mBottomIntroductionLayout != null) {
            if (mBottomIntroductionFadeOutAnimator != null) {
                // Cancels a fade-in still waiting to run, so closing before the delay passes
                // doesn't bring the balloon back.
                removeCallbacks(mBottomIntroductionAnimationRunnable);
                // The fade-out starts only when the balloon is more than 10% opaque.
                if (mBottomIntroductionLayout.getAlpha() > 0.1f) {
                    mBottomIntroductionFadeOutAnimator.start();
                }
            }
        }
    }

    /**
     * Hides the whole overlay and saves a flag that the introduction has been shown.
     */
    private void finish() {
        setVisibility(GONE);
        SharedPreferencesHelper.setIntroductionShowed(getContext(), true);
    }

    /**
     * True only when both balloons are past their last page, which is the condition for finish().
     */
    private boolean checkClosedAllPage() {
        return checkUpperInstructionClosed() && checkBottomInstructionClosed();
    }

    /**
     * A negative stored index also counts as closed, so the balloon is skipped.
     */
    private boolean checkUpperInstructionClosed() {
        return mUpperIntroductionPageIndex < 0
                || mUpperIntroductionPageIndex >= UPPER_INTRODUCTION_MAX_PAGE_INDEX;
    }

    private boolean checkBottomInstructionClosed() {
        return mBottomIntroductionPageIndex < 0
                || mBottomIntroductionPageIndex >= BOTTOM_INTRODUCTION_MAX_PAGE_INDEX;
    }

    /**
     * Needed before the bottom balloon's layout pass, since its top margin is computed from this
     * rectangle's bottom.
     */
    void setGraphViewRect(Rect graphViewRect) {
        mGraphViewRect = graphViewRect;
    }

    /**
     * Pixel height subtracted from the graph's bottom when placing the bottom balloon.
     */
    void setActionBarHeight(int actionBarHeight) {
        mActionBarHeight = actionBarHeight;
    }
}
